package com.syvonix.lib.applet.modules.barcode.flash

import android.content.Context
import android.content.pm.PackageManager

object FlashlightHelper {

    /** Whether the device has a camera flash to use as a torch. */
    @JvmStatic
    fun hasFlashlight(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
}
