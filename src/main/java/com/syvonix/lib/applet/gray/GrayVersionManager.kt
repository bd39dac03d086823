/*
 * Builds the key/value list used for gray version selection of an applet. Device and network
 * entries are kept in a shared map, then merged with configs from whichever handler offers them.
 * putDeviceInfo must run before getVersionConfigs for the device keys to appear, because
 * getVersionConfigs refreshes only the network type.
 */
package com.syvonix.lib.applet.gray

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.utils.ReflectUtils

internal object GrayVersionManager {

    /**
     * Entries persist across calls on this singleton, and each put replaces the value under the
     * same key.
     */
    private val extraInfo = mutableMapOf<String, Any>()

    /**
     * Throws if FinAppClient.application is null. An "unknown" network type is not stored, so any
     * earlier netType value is kept.
     */
    private fun putNetType() {
        NetworkUtils.getNetworkType(FinAppClient.application!!)?.let {
            if (it != "unknown") {
                extraInfo["netType"] = it
            }
        }
    }

    fun putDeviceInfo() {
        extraInfo["phoneModels"] = Build.MODEL
        extraInfo["aSysVer"] = Build.VERSION.RELEASE
        extraInfo["aRunTimeVer"] = "2.50.1"
        putNetType()
    }

    fun getVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        putNetType()
        val extraList = extraInfo.map {
            GrayAppletVersionConfig(it.key, it.value)
        }

        val list = extraList.toMutableList()

        val grayVersionHandler: AppletGrayVersionHandler? = FinAppClient.grayVersionHandler
        // A reflection check decides whether the custom handler is used; otherwise, or when it is
        // null, appletHandler is asked. A null result from either becomes an empty list.
        val hasGetGrayAppletVersionConfigs = ReflectUtils.hasMethod(
            grayVersionHandler,
            "getGrayAppletVersionConfigs"
        )
        val configs = if (grayVersionHandler != null && hasGetGrayAppletVersionConfigs) {
            grayVersionHandler.getGrayAppletVersionConfigs(appId) ?: emptyList()
        } else {
            FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId) ?: emptyList()
        }
        // Device and network entries come first, then the handler's configs; duplicate keys are
        // not removed.
        list.addAll(configs)
        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $list")

        return list
    }


}
