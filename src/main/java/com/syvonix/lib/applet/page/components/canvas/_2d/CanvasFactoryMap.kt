/*
 * Builds the table that maps a 2D-canvas method name to the factory that creates its draw step,
 * and each call to invoke creates fresh action objects bound to the shared Canvas2DContext. Most
 * entries hand off to dedicated action classes, while save, restore, rotate, scale and translate
 * are built inline from their JSON arguments. save and restore share two stacks on the context,
 * savedPaints and onDrawStates.saveCountStack. These must stay the same depth so that each restore
 * pops the paint and canvas save count pushed by the matching save.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class CanvasFactoryMap(private val context: Canvas2DContext) : Function0<Map<String, OnDrawActionFactory>> {

    /**
     * Lookup is by exact method name, and a name with no entry gets null from the returned map.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
                "setSize" to context.factory(SetSizeAction(context)),
                "clearRect" to context.factory(ClearRectAction(context)),
                "fillText" to context.factory(FillTextAction(context)),
                "strokeText" to context.factory(StrokeTextAction(context)),
                "save" to context.factory { _, _ ->
                    Canvas2DContext.CreateExtraAction.builder(SaveExtraAction)
                            .onDraw { canvas, paint, extra ->
                                extra.set(paint)
                                // The paint copy and the save count are pushed together, because
                                // restore relies on this pairing to pop both from the top.
                                context.savedPaints.push(extra)
                                context.onDrawStates.saveCountStack.push(canvas.save())
                            }
                            .createStep(context)
                },
                "restore" to context.factory { _, _ ->
                    context.onDrawOnly(fun(canvas: Canvas, paint: MyPaint) {
                        // A restore with no matching save does nothing, which leaves paint and
                        // canvas state untouched instead of popping empty stacks.
                        if (context.savedPaints.isEmpty()) return
                        paint.set(context.savedPaints.pop())
                        val saveCount = context.onDrawStates.saveCountStack.pop()
                        canvas.restoreToCount(saveCount)
                    })
                },
                "rotate" to context.factory { _, data ->
                    context.newStep(object : Canvas2DContext.CreateExtraAction<Float>() {
                        override fun onDraw(canvas: Canvas, paint: MyPaint, extra: Float) {
                            canvas.rotate(extra)
                        }

                        // Canvas.rotate takes degrees, so the value returned by
                        // DimensionUtils.toRadians is converted; a result of π/2, for example,
                        // becomes 90. When the first argument is absent, optDouble(0) yields NaN.
                        override fun onCreateExtra(): Float {
                            // 将弧度转换成度
                            return Math.toDegrees(DimensionUtils.toRadians(data.optDouble(0), 0)).toFloat()
                        }
                    })
                },
                "scale" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder {
                        Canvas2DContext.Transform(
                                data.optDouble(0).toFloat(),
                                data.optDouble(1).toFloat(),
                                0f, 0f, 0f, 0f,
                                Matrix()
                        )
                    }.onDraw { canvas, _, extra ->
                        canvas.getMatrix(extra.matrix)
                        // The current canvas matrix is read into the extra's matrix and composed
                        // in place. For scale(2, 3) it gets preScale(2, 3), so the scale applies
                        // before the existing transforms. Skew and translate are all zero here and
                        // leave the matrix unchanged.
                        extra.matrix.also {
                            // 先scale再skew最后translate
                            it.preScale(extra.scaleX, extra.scaleY)
                            it.postSkew(extra.skewX, extra.skewY)
                            it.postTranslate(extra.translateX * context.xScale, extra.translateY * context.yScale)
                            canvas.setMatrix(it)
                        }
                    }.createStep(context)
                },
                "translate" to context.factory { _, data ->
                    context.newStep(object : Canvas2DContext.CreateExtraAction<PointF>() {
                        override fun onDraw(canvas: Canvas, paint: MyPaint, extra: PointF) {
                            canvas.translate(extra.x, extra.y)
                        }

                        // These offsets go to Canvas.translate as given, with no xScale or yScale
                        // factor applied, unlike the translate term in scale; a missing y reads as
                        // NaN.
                        override fun onCreateExtra(): PointF {
                            return PointF(
                                    data.optDouble(0).toFloat(),
                                    data.optDouble(1).toFloat()
                            )
                        }

                    })
                },
                "setTransform" to context.factory(SetTransformAction(context)),
                "transform" to context.factory(TransformAction(context)),
                "drawImage" to context.factory(DrawImageAction(context)),
                "preloadImage" to context.factory(PreloadImageAction(context)),
        )
    }
}
