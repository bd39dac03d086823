package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Path
import com.syvonix.lib.applet.graphics.canvas.path.CanvasPath
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

/**
 * The path commands of the 2D context. strokePath, fillPath and clip carry their path as a list of
 * actions in data; the others change the current path.
 */

/**
 * Builds the sub-actions of data onto a fresh path (unless they begin with beginPath), then draws
 * it with draw, under the pending "state" transform if any.
 */
private fun Canvas2DContext.pathGroup(
    method: String,
    data: JSONArray,
    draw: (canvas: Canvas, paint: MyPaint, path: CanvasPath) -> Unit
): DrawStep {
    val steps = data.parse().toMutableList()
    if (steps.firstOrNull()?.name != "beginPath") {
        steps.add(0, thePath { _, _, path -> path.reset() })
    }
    steps.add(thePath { canvas, paint, path ->
        val state = onDrawStates.lastState
        if (state == null) {
            draw(canvas, paint, path)
        } else {
            val saveCount = canvas.save()
            canvas.concat(state.matrix)
            draw(canvas, paint, path)
            canvas.restoreToCount(saveCount)
            onDrawStates.lastState = null
        }
    })
    return DrawStepGroup(steps).apply { name = method }
}

internal fun Canvas2DContext.StrokePath(method: String, data: JSONArray): DrawStep =
    pathGroup(method, data) { canvas, paint, path -> canvas.drawPath(path, paint.toStrokePaint()) }

internal fun Canvas2DContext.FillPath(method: String, data: JSONArray): DrawStep =
    pathGroup(method, data) { canvas, paint, path -> canvas.drawPath(path, paint.toFillPaint()) }

/**
 * Builds the clip path and clips the canvas to it. The save before clipping is kept in
 * clipSaveCount, so putImageData can draw outside the clip.
 */
internal fun Canvas2DContext.Clip(method: String, data: JSONArray): DrawStep {
    isClipping = true
    try {
        val steps = data.parse().toMutableList()
        steps.add(0, thePath { _, _, path -> path.reset() })
        steps.add(thePath { canvas, _, path ->
            clipSaveCount = canvas.save()
            canvas.clipPath(path)
        })
        return DrawStepGroup(steps).apply { name = method }
    } finally {
        isClipping = false
    }
}

/**
 * data: [scaleX, scaleY, skewX, skewY, translateX, translateY]; applies to the next path drawn.
 */
internal fun Canvas2DContext.State(method: String, data: JSONArray): DrawStep {
    val state = Canvas2DContext.State(
        data.optFloat(0, 1f), data.optFloat(1, 1f),
        data.optFloat(2, 0f), data.optFloat(3, 0f),
        data.optFloat(4, 0f), data.optFloat(5, 0f)
    )
    return onDrawOnly { _, _ -> onDrawStates.lastState = state }.apply { name = method }
}

private fun Canvas2DContext.pathStep(method: String, block: (path: CanvasPath) -> Unit): DrawStep =
    thePath { _, _, path -> block(path) }.apply { name = method }

internal fun Canvas2DContext.BeginPath(method: String, data: JSONArray): DrawStep =
    pathStep(method) { it.reset() }

internal fun Canvas2DContext.ClosePath(method: String, data: JSONArray): DrawStep =
    pathStep(method) { it.close() }

internal fun Canvas2DContext.MoveTo(method: String, data: JSONArray): DrawStep {
    val to = Canvas2DContext.To(data.optFloat(0), data.optFloat(1))
    return pathStep(method) { it.moveTo(to.x, to.y) }
}

internal fun Canvas2DContext.LineTo(method: String, data: JSONArray): DrawStep {
    val to = Canvas2DContext.To(data.optFloat(0), data.optFloat(1))
    return pathStep(method) { it.lineTo(to.x, to.y) }
}

internal fun Canvas2DContext.Rect(method: String, data: JSONArray): DrawStep {
    val rect = Canvas2DContext.Rect(data.optFloat(0), data.optFloat(1), data.optFloat(2), data.optFloat(3)).rect
    return pathStep(method) { it.addRect(rect, Path.Direction.CW) }
}

/**
 * data: [x, y, r, startAngle, endAngle, counterclockwise], angles in radians.
 */
internal fun Canvas2DContext.Arc(method: String, data: JSONArray): DrawStep {
    val arc = Arc(data).invoke()
    return pathStep(method) { it.arcTo(arc.rect, arc.startDegrees, arc.sweepDegrees, false) }
}

internal fun Canvas2DContext.ArcTo(method: String, data: JSONArray): DrawStep {
    val arcTo = Canvas2DContext.ArcTo(
        data.optFloat(0), data.optFloat(1), data.optFloat(2), data.optFloat(3), data.optFloat(4)
    )
    return pathStep(method) { it.addRoundCorner(arcTo.x1, arcTo.y1, arcTo.x2, arcTo.y2, arcTo.radius) }
}

internal fun Canvas2DContext.BezierCurveTo(method: String, data: JSONArray): DrawStep {
    val to = Canvas2DContext.BezierCurveTo(
        data.optFloat(0), data.optFloat(1), data.optFloat(2),
        data.optFloat(3), data.optFloat(4), data.optFloat(5)
    )
    return pathStep(method) { it.cubicTo(to.cp1x, to.cp1y, to.cp2x, to.cp2y, to.x, to.y) }
}

internal fun Canvas2DContext.QuadraticCurveTo(method: String, data: JSONArray): DrawStep {
    val to = Canvas2DContext.QuadraticCurveTo(data.optFloat(0), data.optFloat(1), data.optFloat(2), data.optFloat(3))
    return pathStep(method) { it.quadTo(to.cpx, to.cpy, to.x, to.y) }
}
