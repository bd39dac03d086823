package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap

/**
 * A bitmap handed to the applet (the result of cropping a canvas).
 */
class ImageBitmap(val bitmap: Bitmap) {
    val width: Int
        get() = bitmap.width

    val height: Int
        get() = bitmap.height
}
