/*
 * Turns canvas arc arguments (x, y, radius, start and end angles in radians, a counterclockwise
 * flag) into an Arc with a start in degrees and a signed sweep. For example, start 0 and end π/2
 * give start 0 and sweep 90, or -270 when counterclockwise; an end of 2π gives a sweep of 360 or
 * -360.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

/**
 * As a Function0, an instance can be passed wherever a lambda producing an Arc is expected.
 */
internal class Arc(private val data: JSONArray) : Function0<Canvas2DContext.Arc> {
    override fun invoke(): Canvas2DContext.Arc {
        val x = data.optDouble(0).toFloat()
        val y = data.optDouble(1).toFloat()
        val r = data.optDouble(2).toFloat()
        val sAngle = data.optDouble(3)
        val eAngle = data.optDouble(4) % 360
        val counterclockwise = data.optBoolean(5)
        val start = Math.toDegrees(sAngle % 360).toFloat()
        var sweep = Math.toDegrees(eAngle).toFloat() - start
        // A full turn becomes +/-360; a counterclockwise sweep is made negative
        if (sweep != 0F) {
            val rest = sweep % 360F
            if (rest == 0F) {
                sweep = if (counterclockwise) {
                    -360F
                } else {
                    360F
                }
            } else if (counterclockwise) {
                // E.g. a rest of 90 becomes -270, so the arc runs the other way around.
                sweep = if (rest > 0F) rest - 360F else rest
            } else if (rest < 0F) {
                // E.g. start 90 and end 0 give -90, which becomes 270.
                sweep = rest + 360F
            }
        }
        return Canvas2DContext.Arc(x, y, r, start, sweep)
    }
}
