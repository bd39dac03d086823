package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import java.io.File

/**
 * Takes one photo with the system camera and returns it as a JPEG file: RESULT_OK with the file
 * path in the "path" extra, RESULT_CANCELED when nothing was taken.
 */
class EasyCameraActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            try {
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)
            } catch (e: Exception) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && bitmap != null) {
            val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra("path", file.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
    }
}
