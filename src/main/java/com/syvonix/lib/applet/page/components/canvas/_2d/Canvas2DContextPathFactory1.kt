/*
 * Builds a factory that turns a path call's data into one DrawStepGroup named after the method.
 * The parsed steps are wrapped: a path reset is put first unless the path already opens with
 * beginPath, and a pure scale step goes in front of everything when a "state" action is present. A
 * final step applies the last saved state's transform, strokes the path with a stroke paint, and
 * then clears that state.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup

private val Canvas2DContext.factory1
    get() = factory { method, data ->
        DrawStepGroup(
            buildList {
                addAll(data.parse())
                // Empty parse output leaves the group empty, so nothing is reset or drawn.
                if (this.isNotEmpty()) {
                    // Every path starts from a reset path unless it already begins with beginPath
                    if (this[0].name != "beginPath") {
                        add(0, thePath { canvas, paint, path ->
                            path.reset()
                        })
                    }
                    // Inserted at index 0 after the reset, so this scale step runs before the
                    // reset.
                    if (hasAction(this, "state")) {
                        add(0, CreateExtraAction.builder { Matrix() }
                            .onDraw { canvas, paint, t ->
                                canvas.getMatrix(t)
                                // Discards earlier canvas transforms and leaves only the
                                // xScale/yScale scale.
                                t.reset()
                                t.postScale(xScale, yScale)
                                canvas.setMatrix(t)
                            }
                            .let { newStep(it.build()) })
                    }
                    add(thePath { canvas, paint, path ->
                        onDrawStates.lastState?.run {
                            // The state's own matrix is reused as scratch, so it is overwritten.
                            val t = this.matrix
                            canvas.getMatrix(t)
                            t.reset()
                            // Post-concatenation order is scale, then skew, then translate;
                            // translation is scaled only by xScale/yScale, not by the state's
                            // scale.
                            t.postScale(scaleX * xScale, scaleY * yScale)
                            t.postSkew(skewX, skewY)
                            t.postTranslate(translateX * xScale, translateY * yScale)
                            canvas.setMatrix(t)
                        }
                        canvas.drawPath(path, paint.toStrokePaint())
                        // Clearing the state keeps a later path from reapplying this transform.
                        onDrawStates.lastState = null
                    })
                }
            }
        ).apply { name = method }
    }
