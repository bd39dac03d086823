/*
 * Clips the ImageView's normal drawing to an oval or a rounded rectangle covering the whole view.
 * Changing either property redraws the view.
 */
package com.syvonix.lib.applet.externallib.makeramen.roundedimageview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView drawn inside rounded corners (cornerRadius in px) or an oval.
 */
open class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var isOval: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private val clipPath = Path()
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        // No oval and no positive radius means plain drawing with no clip.
        if (!isOval && cornerRadius <= 0f) {
            super.onDraw(canvas)
            return
        }
        // The clip covers the full view bounds, padding included.
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        if (isOval) {
            clipPath.addOval(rect, Path.Direction.CW)
        } else {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        // Saved and restored so the clip only applies to this view's own drawing.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
