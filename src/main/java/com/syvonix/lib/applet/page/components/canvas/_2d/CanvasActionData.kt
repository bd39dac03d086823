package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers that read the JSON arguments of canvas actions, and the value types some actions keep.
 */

/** Logical (dp) units to pixels. */
internal val Float.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

internal val Float.pxAsInt: Int
    get() = px.toInt()

internal fun JSONArray.optFloat(index: Int): Float = optDouble(index).toFloat()

internal fun JSONArray.optFloat(index: Int, fallback: Float): Float = optDouble(index, fallback.toDouble()).toFloat()

internal fun JSONObject.optFloat(name: String, fallback: Float): Float = optDouble(name, fallback.toDouble()).toFloat()

/**
 * Calls block with each string argument and its index.
 */
internal fun JSONArray.forEachStrings(block: (index: Int, value: String) -> Unit) {
    for (i in 0 until length()) {
        (opt(i) as? String)?.let { block(i, it) }
    }
}

/**
 * The colour of a fill/stroke style: an [r, g, b, a] array (0..255), such as in
 * ["normal", [255, 0, 0, 255]], or a CSS colour string. Black when neither is there.
 */
internal fun JSONArray.optColorValue(): Int {
    for (i in 0 until length()) {
        val value = opt(i)
        if (value is JSONArray && value.length() >= 3) {
            return Color.argb(
                value.optInt(3, 255),
                value.optInt(0),
                value.optInt(1),
                value.optInt(2)
            )
        }
        if (value is String && (value.startsWith("#") || value.startsWith("rgb"))) {
            return ColorUtil.parseColor(value)
        }
    }
    return Color.BLACK
}

internal val BASELINES = arrayOf("top", "hanging", "middle", "alphabetic", "ideographic", "bottom")

/**
 * globalCompositeOperation names and the transfer modes that draw them.
 */
internal val xfermodes = mapOf(
    "source-over" to PorterDuff.Mode.SRC_OVER,
    "source-in" to PorterDuff.Mode.SRC_IN,
    "source-out" to PorterDuff.Mode.SRC_OUT,
    "source-atop" to PorterDuff.Mode.SRC_ATOP,
    "destination-over" to PorterDuff.Mode.DST_OVER,
    "destination-in" to PorterDuff.Mode.DST_IN,
    "destination-out" to PorterDuff.Mode.DST_OUT,
    "destination-atop" to PorterDuff.Mode.DST_ATOP,
    "lighter" to PorterDuff.Mode.ADD,
    "copy" to PorterDuff.Mode.SRC,
    "xor" to PorterDuff.Mode.XOR,
    "multiply" to PorterDuff.Mode.MULTIPLY,
    "screen" to PorterDuff.Mode.SCREEN,
    "overlay" to PorterDuff.Mode.OVERLAY,
    "darken" to PorterDuff.Mode.DARKEN,
    "lighten" to PorterDuff.Mode.LIGHTEN,
)

/**
 * Wipes the whole canvas to transparent.
 */
fun Canvas.clear() {
    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}

/**
 * A canvas shadow; the colour's alpha is multiplied by opacity.
 */
class Shadow(
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val blur: Float = 0f,
    color: String = "#000000",
    opacity: Float = 0f
) {
    val color: Int = ColorUtil.parseColor(color).let {
        Color.argb((Color.alpha(it) * opacity).toInt(), Color.red(it), Color.green(it), Color.blue(it))
    }
}

class LineDash(val intervals: FloatArray)

/**
 * The value a paint setting goes back to. The paint is reset before each replay and restore()
 * puts back the saved copy, so no step is needed for it.
 */
internal fun <T : Any> Canvas2DContext.CreateExtraAction.Builder<T>.onRevert(
    block: () -> T
): Canvas2DContext.CreateExtraAction.Builder<T> = this

/**
 * Gives the paint methods' factories (paintFactoryMap) to Canvas2DContext.
 */
internal class PaintFactoryMapProvider(private val context: Canvas2DContext) : () -> Map<String, OnDrawActionFactory> {
    override fun invoke(): Map<String, OnDrawActionFactory> = context.paintFactoryMap
}
