package com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.g

import android.app.Activity
import android.view.Surface

/**
 * Screen rotation helper of the camera library.
 */
object e_2 {

    /** The activity's current display rotation in degrees (0, 90, 180 or 270). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun a(activity: Activity): Int = when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
