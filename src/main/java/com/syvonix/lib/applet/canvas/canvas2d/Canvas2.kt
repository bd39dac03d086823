package com.syvonix.lib.applet.canvas.canvas2d

/**
 * A canvas that CanvasManager2 keeps by its id.
 */
interface Canvas2 {
    val canvasId: String
}
