/*
 * Builds one SuperviseInfo for the current app from its Context: the Android system version, a
 * device id from DeviceManager, the device IP address, the app version name and code, and the
 * package name.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.modules.common.DeviceManager

class SuperviseInfoFactory(private val context: Context) {

    /**
     * A new DeviceManager is made on every call, and SuperviseInfo's arguments are positional, so
     * reordering them would shift values into other fields.
     */
    fun buildSuperviseInfo(): SuperviseInfo {
        val deviceIdProvider = DeviceManager(context)
        // The IP and app-version lookups fall back to empty strings when they return null.
        val bundleId = context.packageName
        // Only the fields known on the host side are filled; the rest stay empty.
        val superviseInfo = SuperviseInfo(
            getAndroidSystemVersion(),
            "",
            "",
            deviceIdProvider.getDeviceId(),
            "",
            "",
            "",
            "",
            "",
            NetworkUtils.getIpAddress() ?: "",
            "",
            "",
            AppInfoUtils.getAppVersion(context) ?: "",
            AppInfoUtils.getAppVersionCode(context) ?: "",
            bundleId
        )
        return superviseInfo
    }

}
