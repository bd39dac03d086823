package com.syvonix.lib.applet.camera.capture.launcher

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.camera.capture.CameraCaptureActivity

/**
 * Starts the capture screen for a photo ("IMAGE") or a video ("VIDEO"); the result Intent is read
 * with CaptureResult.fromIntent.
 */
class CameraLauncher(private val activity: Activity) {

    private val intent = Intent(activity, CameraCaptureActivity::class.java)

    fun setMediaType(mediaType: String) {
        intent.putExtra(CameraCaptureActivity.EXTRA_MEDIA_TYPE, mediaType)
    }

    fun setFrontCamera(front: Boolean) {
        intent.putExtra(CameraCaptureActivity.EXTRA_FRONT, front)
    }

    /** In milliseconds. */
    fun setMaxDuration(maxDuration: Int) {
        intent.putExtra(CameraCaptureActivity.EXTRA_MAX_DURATION, maxDuration)
    }

    fun setOutputDir(outputDir: String) {
        intent.putExtra(CameraCaptureActivity.EXTRA_OUTPUT_DIR, outputDir)
    }

    fun start(appId: String, requestCode: Int) {
        activity.startActivityForResult(intent.putExtra(CameraCaptureActivity.EXTRA_APP_ID, appId), requestCode)
    }
}
