package com.syvonix.lib.applet.canvas.view

import android.annotation.SuppressLint
import android.app.Activity
import com.syvonix.lib.applet.canvas.canvas2d.Canvas2
import com.syvonix.lib.applet.utils.Size2

/**
 * A canvas view made for CanvasManager2 with a given surface size in pixels, until the view is
 * laid out at another size.
 */
@SuppressLint("ViewConstructor")
class CanvasView(activity: Activity, canvasId: String, surfaceSize: Size2) :
    NewCanvasView(activity, canvasId), Canvas2 {

    init {
        resize(surfaceSize.width, surfaceSize.height)
    }
}
