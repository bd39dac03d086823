/*
 * Turns a canvas bitmap into a temporary image file. It crops a region, scales it to the
 * destination size, writes it under tempDir as PNG or JPEG and returns the file. It runs as a
 * function of an AsyncContext that it does not read. It recycles the source bitmap, so the caller
 * must not draw with canvasBmp afterwards.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

import com.syvonix.lib.applet.modules.ext.FileUtils
import com.syvonix.lib.applet.utils.AsyncContext

import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

internal class TempFileWriter(
        private val canvasBmp: Bitmap,
        private val xInPx: Int,
        private val yInPx: Int,
        private val widthInPx: Int,
        private val heightInPx: Int,
        private val destWidthInPx: Int,
        private val destHeightInPx: Int,
        private val tempDir: File,
        private val fileType: String,
        private val isPng: IsPngFileType,
        private val qualityInt: Int
) : Function1<AsyncContext, File> {
    /**
     * The crop size is clamped to what remains past the origin. For example, a 1080-wide bitmap
     * with xInPx 1000 and widthInPx 200 gives a cropped width of 80.
     */
    override fun invoke(ctx: AsyncContext): File {
        // crop bitmap
        val croppedBmp = Bitmap.createBitmap(canvasBmp, xInPx, yInPx,
                min(widthInPx, canvasBmp.width - xInPx),
                min(heightInPx, canvasBmp.height - yInPx), null, true)

        // scale bitmap
        val destBmp = Bitmap.createScaledBitmap(croppedBmp, destWidthInPx, destHeightInPx,
                true)
        FileUtils.createDirIfNotExists(tempDir)
        // The file name comes from the current time in milliseconds, with fileType as the
        // extension.
        val tempFile = File(tempDir, "tmp_${System.currentTimeMillis()}.$fileType")

        // save bitmap
        val compressFormat = if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        try {
            FileOutputStream(tempFile).use {
                // Android ignores the quality value for PNG, so qualityInt affects only JPEG
                // output.
                destBmp.compress(compressFormat, qualityInt, it)
                it.flush()
                it.close()
            }
        } finally {
            // recycle bitmap
            canvasBmp.recycle()
            croppedBmp.recycle()
            destBmp.recycle()
        }
        return tempFile
    }

}
