/*
 * Drawing context for OffScreenCanvas: it inherits its 2D drawing from Canvas2DContext and changes
 * only export to a file.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import java.io.File

/**
 * @Description : 离屏 2D Canvas 的绘制上下文
 */
internal class OffScreenCanvasContext(offscreenCanvas: OffScreenCanvas) :
    Canvas2DContext(offscreenCanvas) {

    companion object {
        private const val TAG = "OffScreenCanvasContext"
    }

    override fun canvasToTempFilePath(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (String) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // Export is refused: onFail runs at once with UnsupportedOperationException, onSuccess is
        // never called, and the arguments are ignored.
        onFail.invoke(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }
}
