package com.syvonix.lib.applet.camera.capture.launcher.result

import android.content.Intent

/** The file a capture wrote, read back from the capture screen's result Intent. */
class CaptureResult(val path: String) {

    companion object {
        internal const val EXTRA_PATH = "capture_path"

        @JvmStatic
        fun fromIntent(data: Intent?): CaptureResult? = data?.getStringExtra(EXTRA_PATH)?.let { CaptureResult(it) }
    }
}
