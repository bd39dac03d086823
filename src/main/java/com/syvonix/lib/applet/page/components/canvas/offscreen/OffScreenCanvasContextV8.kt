/*
 * 2D drawing context driven from a V8 JavaScript runtime, painting straight into
 * OffScreenCanvasV8's canvas. Coordinates are multiplied by the canvas pixel ratios and truncated
 * to whole pixels, and measureText divides its results back by pixelRatioX. A single Paint serves
 * both fill and stroke, which set its color and style before each draw. initV8Runtime must run
 * before measureText.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.graphics.common.WeakReferenceHolder
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext

internal class OffScreenCanvasContextV8(private val iCanvas: OffScreenCanvasV8) : ICanvasContext {
    companion object {
        private const val TAG = "OffScreenCanvasContextV8"
    }

    private val paint = Paint()
    private lateinit var v8: V8
    private var fillStyle : Int
    private var strokeStyle : Int
    private var baseline = "alphabetic"

    init {
        paint.apply {
            // initialize default paint
            paint.typeface = Typeface.SANS_SERIF
            // The default font is 10 logical units scaled by screen density, e.g. 30 px at density
            // 3.0.
            paint.textSize = 10 * getContext().getDensity()

            fillStyle = paint.color
            strokeStyle = paint.color
        }
    }

    /**
     * Multiplies, then truncates toward zero: 10.7 at a ratio of 2.0 gives 21.
     */
    private fun getPixelsX(number: Number) = (number.toFloat() * iCanvas.pixelRatioX).toInt()

    private fun getPixelsY(number: Number) = (number.toFloat() * iCanvas.pixelRatioY).toInt()

    /**
     * drawText treats y as the alphabetic baseline, so y is shifted by a font metric to make it
     * the requested edge; ascent is negative, so with ascent -28 and y 100, "top" gives 128.
     * Unknown baselines act as alphabetic.
     */
    private fun computeRealY(y: Float): Float {
        val offset: Float = when (baseline) {
            "top" -> {
                paint.fontMetrics.ascent
            }
            "middle" -> {
                (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
            }
            "bottom" -> {
                paint.fontMetrics.descent
            }
            "ideographic" -> {
                paint.fontMetrics.bottom
            }
            "alphabetic" -> {
                0.0f
            }
            "hanging" -> {
                paint.fontMetrics.top
            }
            else -> {
                0.0f
            }
        }
        return y - offset;
    }

    /**
     * The clip limits CLEAR to the rectangle, and restore lifts it for later draws; edges round
     * separately, so x 0.3 and width 0.3 at ratio 1 clears nothing.
     */
    fun clearRect(x: Double, y: Double, width: Double, height: Double) {
        iCanvas.canvas.apply {
            save()
            clipRect(getPixelsX(x), getPixelsY(y), getPixelsX(x + width), getPixelsY(y + height))
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            restore()
        }
    }

    /**
     * Sets color and style on the shared Paint just before drawing, so an earlier stroke never
     * leaks into a fill.
     */
    private fun fill(l: (Paint) -> Unit) {
        paint.color = fillStyle
        paint.style = Paint.Style.FILL;
        l(paint);
    }
    private fun stroke(l: (Paint) -> Unit) {
        paint.color = strokeStyle
        paint.style = Paint.Style.STROKE;
        l(paint);
    }

    fun fillRect(x: Double, y: Double, width: Double, height: Double) {
        fill {
            iCanvas.canvas.drawRect(
                getPixelsX(x).toFloat(),
                getPixelsY(y).toFloat(),
                getPixelsX(x + width).toFloat(),
                getPixelsY(y + height).toFloat(), it
            )
        }
    }

    fun fillText(vararg args: Any) {
        // args needs at least three items (text, x and y), and any more are ignored. x and y go
        // through toString().toFloat(), so both 12 and "12" work, while non-numeric text throws.
        val (text, x, y) = args
        val _x = getPixelsX(x.toString().toFloat())
        val _y = getPixelsY(y.toString().toFloat())
        fill {
            iCanvas.canvas.drawText(text.toString(), _x.toFloat(), computeRealY(_y.toFloat()), it)
        }
    }

    fun strokeText(vararg args: Any) {
        val (text, x, y) = args
        val _x = getPixelsX(x.toString().toFloat())
        val _y = getPixelsY(y.toString().toFloat())
        stroke {
            iCanvas.canvas.drawText(text.toString(), _x.toFloat(), computeRealY(_y.toFloat()), it)
        }
    }

    fun measureText(text: String): V8Object {
        // Every metric is divided by pixelRatioX, even the vertical ones, and abs turns the
        // negative top and ascent into positive distances.
        val width = paint.measureText(text)/iCanvas.pixelRatioX
        val fontBoundingBoxAscent = Math.abs(paint.fontMetrics.top).toDouble()/iCanvas.pixelRatioX
        val fontBoundingBoxDescent = Math.abs(paint.fontMetrics.bottom).toDouble()/iCanvas.pixelRatioX
        val actualBoundingBoxAscent = Math.abs(paint.fontMetrics.ascent).toDouble()/iCanvas.pixelRatioX
        val actualBoundingBoxDescent = Math.abs(paint.fontMetrics.descent).toDouble()/iCanvas.pixelRatioX
        return V8Object(v8).apply {
            add("width", width.toDouble())
            add("fontBoundingBoxAscent", fontBoundingBoxAscent)
            add("fontBoundingBoxDescent", fontBoundingBoxDescent)
            add("actualBoundingBoxAscent", actualBoundingBoxAscent)
            add("actualBoundingBoxDescent", actualBoundingBoxDescent)
        }
    }

    fun getContext(): Context = iCanvas.context

    override fun getCanvasType() = ICanvasContext.Type.TWO_D

    override fun initV8Runtime(v8: V8) {
        // Stored for measureText; calling measureText before this throws, because v8 is lateinit.
        this.v8 = v8
    }

    override fun isContextLost(): Boolean {
        TODO("Not yet implemented")
    }

    override fun getContextAttributes(): WeakReferenceHolder {
        TODO("Not yet implemented")
    }

    override fun getICanvas() = iCanvas

}
