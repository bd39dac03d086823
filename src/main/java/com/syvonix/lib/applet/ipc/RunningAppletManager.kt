package com.syvonix.lib.applet.ipc

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The applets started in this process, by appId. The applet screen adds an applet once it has
 * it (Host.updateFinAppInfo) and removes it when it finishes.
 */
class RunningAppletManager private constructor() {

    class RunningApplet(val finAppInfo: FinAppInfo) {
        val appId: String get() = finAppInfo.appId
        val codeId: String? get() = finAppInfo.codeId
        val finStoreName: String? get() = finAppInfo.finStoreConfig?.storeName
        val frameworkVersion: String? get() = finAppInfo.frameworkVersion
    }

    private val applets = LinkedHashMap<String, RunningApplet>()

    @Synchronized
    fun add(finAppInfo: FinAppInfo) {
        applets[finAppInfo.appId] = RunningApplet(finAppInfo)
    }

    @Synchronized
    fun remove(appId: String) {
        applets.remove(appId)
    }

    @Synchronized
    fun getByAppId(appId: String): RunningApplet? = applets[appId]

    @Synchronized
    fun getByCodeId(codeId: String): RunningApplet? = applets.values.firstOrNull { it.codeId == codeId }

    companion object {
        @JvmStatic
        val instance = RunningAppletManager()

        @JvmStatic
        fun getRunningApplet(appId: String): RunningApplet? = instance.getByAppId(appId)
    }
}
