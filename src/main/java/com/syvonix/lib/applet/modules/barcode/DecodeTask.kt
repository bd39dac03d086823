/*
 * Decodes a barcode from a picked image on a new thread and reports the outcome to the handler.
 * The image is downsampled, turned into RGB luminance, and tried first as is, then inverted.
 */
package com.syvonix.lib.applet.modules.barcode

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Message
import com.google.zxing.RGBLuminanceSource
import com.syvonix.lib.applet.R

/**
 * Decodes a picked image off the main thread; the handler gets R.id.zxing_decode_succeeded with
 * the Result, or R.id.zxing_decode_failed.
 */
class DecodeTask(
    private val context: Context,
    private val uri: Uri?,
    private val decoder: BarcodeDecoder,
    private val handler: Handler
) {

    fun start() {
        Thread {
            val result = try {
                decode()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception is reported the same way as an image with no code.
                null
            }
            if (result != null) {
                Message.obtain(handler, R.id.zxing_decode_succeeded, result).sendToTarget()
            } else {
                Message.obtain(handler, R.id.zxing_decode_failed).sendToTarget()
            }
        }.start()
    }

    private fun decode(): com.google.zxing.Result? {
        val uri = uri ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only pass reads the size without pixels; the stream is opened again below
        // because this pass consumes it.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The sample size doubles while the longer side divided by it exceeds 1600; for example,
        // 4000px gives 2000 at 2, then 1000 at 4, so the sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The inverted pass is tried only when the first pass finds nothing, for light codes on a
        // dark background.
        return decoder.decode(source) ?: decoder.decode(source.invert())
    }

    companion object {
        private const val MAX_SIDE = 1600
    }
}
