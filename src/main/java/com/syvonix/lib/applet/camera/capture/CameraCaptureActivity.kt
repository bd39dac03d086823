package com.syvonix.lib.applet.camera.capture

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.syvonix.lib.applet.camera.capture.launcher.result.CaptureResult
import java.io.File

/**
 * Takes one photo or video with the system camera and copies it into the output directory:
 * RESULT_OK with the file path (see CaptureResult), RESULT_CANCELED when nothing was taken.
 */
class CameraCaptureActivity : Activity() {

    private val isVideo get() = intent.getStringExtra(EXTRA_MEDIA_TYPE) == "VIDEO"

    /** For a photo, the media store item the camera app writes the full-size picture to; removed once read. */
    private var output: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        output = savedInstanceState?.getParcelable(KEY_OUTPUT)
        if (savedInstanceState != null) return
        val capture = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        if (!isVideo) {
            // Without an item (no storage permission before Android 10) the camera app hands back
            // only a thumbnail.
            output = runCatching { contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues()) }.getOrNull()
            capture.putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        val maxDuration = intent.getIntExtra(EXTRA_MAX_DURATION, 0)
        if (maxDuration > 0) capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration / 1000)
        if (intent.getBooleanExtra(EXTRA_FRONT, false)) {
            capture.putExtra("android.intent.extras.CAMERA_FACING", 1)
            capture.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        }
        try {
            startActivityForResult(capture, REQUEST_CAPTURE)
        } catch (e: Exception) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_OUTPUT, output)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            try {
                save(data)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        output?.let { contentResolver.delete(it, null, null) }
        if (file != null) {
            setResult(RESULT_OK, Intent().putExtra(CaptureResult.EXTRA_PATH, file.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun save(data: Intent?): File? {
        val dir = intent.getStringExtra(EXTRA_OUTPUT_DIR)?.let { File(it) } ?: cacheDir
        dir.mkdirs()
        val file = File(dir, "capture_${System.currentTimeMillis()}" + if (isVideo) ".mp4" else ".jpg")
        val uri = data?.data ?: output
        if (uri != null) {
            val input = contentResolver.openInputStream(uri) ?: return null
            try {
                input.use { i -> file.outputStream().use { i.copyTo(it) } }
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            // An empty output item means the camera app handed back only the thumbnail below.
            if (uri != output || file.length() > 0) return file
        }
        // Without an output uri the camera app hands back only a thumbnail bitmap.
        @Suppress("DEPRECATION")
        val bitmap = data?.extras?.get("data") as? Bitmap ?: return null
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
        internal const val EXTRA_MEDIA_TYPE = "mediaType"
        internal const val EXTRA_FRONT = "frontCamera"
        internal const val EXTRA_MAX_DURATION = "maxDuration"
        internal const val EXTRA_OUTPUT_DIR = "outputDir"
        internal const val EXTRA_APP_ID = "appId"
        private const val KEY_OUTPUT = "output"
    }
}
