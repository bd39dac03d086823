package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * The device id is a random UUID made on first use and kept in the app's preferences.
 */
class DeviceManager(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)

    val fingerprint: String
        get() = Build.FINGERPRINT

    @Synchronized
    fun getDeviceId(): String {
        return preferences.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
