package com.syvonix.lib.applet.modules.permission

import android.Manifest
import android.content.Context
import android.os.Build

object PermissionConfig {
    /**
     * From Android 13 on, images and videos have read permissions of their own ("image" and
     * "video" in mimeTypes); before, one storage permission covers both.
     */
    fun getReadPermissionArray(context: Context, mimeTypes: List<String>): Array<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return mimeTypes.mapNotNull {
            when (it) {
                "image" -> Manifest.permission.READ_MEDIA_IMAGES
                "video" -> Manifest.permission.READ_MEDIA_VIDEO
                else -> null
            }
        }.distinct().toTypedArray()
    }
}
