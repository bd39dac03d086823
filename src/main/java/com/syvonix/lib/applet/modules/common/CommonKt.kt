package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.google.gson.Gson

/**
 * The one Gson the SDK shares.
 */
val gSon: Gson = Gson()

/**
 * Broadcasts to the SDK's own receivers need this permission, which only the app itself holds.
 */
internal fun Context.broadcastPermission(): String = "$packageName.permission.FIN_APPLET_BROADCAST"

internal fun getAndroidSystemVersion(): String = Build.VERSION.RELEASE
