/*
 * Bitmap helpers that capture a WebView into a bitmap, decode a file only when it exists, and
 * shrink a bitmap until its byte count fits a limit.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.webview.WebView
import java.io.File
import kotlin.math.sqrt

internal fun WebView.snapshot(fullPage: Boolean): Bitmap? {
    val webView = webView
    return if (webView is android.webkit.WebView) {
        if (fullPage) {
            webView.let {
                // Height is contentHeight times the zoom scale so the whole page is covered.
                // RGB_565 has no alpha, and this return exits snapshot directly.
                val bitmap = Bitmap.createBitmap(it.measuredWidth, (it.scale * it.contentHeight).toInt(), Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                it.draw(canvas)
                return bitmap
            }
        } else {
            webView.let {
                it.isDrawingCacheEnabled = true
                val bitmap = Bitmap.createBitmap(it.drawingCache)
                it.isDrawingCacheEnabled = false
                bitmap
            }
        }
    } else null
}

internal fun File?.decodeBitmapFile(options: BitmapFactory.Options?): Bitmap? {
    return if (this?.exists() == true) {
        BitmapFactory.decodeFile(absolutePath, options)
    } else null
}

internal fun Bitmap.compressToTargetSize(maxSize: Int): Bitmap {
    var targetBitmap = this
    val byteCount = targetBitmap.byteCount
    if (byteCount <= maxSize) {
        return targetBitmap
    }

    // Byte count grows with width times height, so scaling both sides by sqrt(max/bytes) aims at
    // the limit, with 0.010 taken off as margin; for example, 4,000,000 bytes with a max of
    // 1,000,000 gives 0.49.
    val scale = sqrt(maxSize / byteCount.toDouble()).toFloat() - 0.010f
    // 进行图片压缩
    var matrix = Matrix()
    matrix.setScale(scale, scale)
    targetBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.width, targetBitmap.height, matrix, true)
    var bitmapByteCount = targetBitmap.byteCount
    // While still too large, each pass shrinks both sides to 95%.
    while (bitmapByteCount > maxSize) {
        matrix.setScale(0.95f, 0.95f)
        targetBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.width, targetBitmap.height, matrix, true)
        bitmapByteCount = targetBitmap.byteCount
    }

    return targetBitmap
}
