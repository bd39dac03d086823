package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

object AlbumPicker {

    /**
     * Opens the system picker for one image or video (isImage false) with requestCode; the
     * result comes back to the activity's onActivityResult. onStart runs before it opens,
     * onFailure when no picker can be opened.
     */
    fun openAlbum(
        activity: Activity,
        isImage: Boolean,
        requestCode: Int,
        onStart: () -> Unit,
        onFailure: () -> Unit
    ) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = if (isImage) "image/*" else "video/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        onStart()
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            onFailure()
        }
    }
}
