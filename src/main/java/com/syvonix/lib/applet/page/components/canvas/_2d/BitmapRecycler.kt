/*
 * Function object that frees a bitmap's pixel memory by calling recycle on it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

object BitmapRecycler : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
