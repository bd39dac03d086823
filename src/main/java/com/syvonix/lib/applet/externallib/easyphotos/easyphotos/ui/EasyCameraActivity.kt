package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.File

/**
 * Takes one photo with the system camera and returns it as a JPEG file: RESULT_OK with the file
 * path in the "path" extra, RESULT_CANCELED when nothing was taken.
 */
class EasyCameraActivity : Activity() {

    /** The media store item the camera app writes the full-size photo to; removed once read. */
    private var output: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        output = savedInstanceState?.getParcelable(KEY_OUTPUT)
        if (savedInstanceState == null) {
            try {
                // Without an item (no storage permission before Android 10) the camera app hands
                // back only a thumbnail.
                output = runCatching { contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues()) }.getOrNull()
                startActivityForResult(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE
                )
            } catch (e: Exception) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_OUTPUT, output)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        val bitmap = data?.extras?.get("data") as? Bitmap
        val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        val taken = requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && output?.let { copyOutput(it, file) } == true
        output?.let { contentResolver.delete(it, null, null) }
        if (taken || requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && bitmap != null) {
            if (!taken) file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra("path", file.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    /** False when the camera app wrote nothing there. */
    private fun copyOutput(uri: Uri, file: File): Boolean = runCatching {
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } } > 0
    }.getOrDefault(false)

    companion object {
        private const val REQUEST_CAPTURE = 1
        private const val KEY_OUTPUT = "output"
    }
}
