/*
 * A Path that remembers its pen position so corners can be rounded with ArcCalculator: moveTo,
 * lineTo, quadTo and cubicTo record their end point in lastPoint, and addRoundCorner uses it as
 * the incoming point. It also lets addRectCycled alternate rectangle winding between CW and CCW,
 * restarting at CW after close or reset.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.Path
import android.graphics.PointF

internal class ArcPath : Path() {

    companion object {
        private val directions = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }

    private val lastPoint = PointF()
    private val arcCalculator = ArcCalculator()
    private var directionIndex = 0

    fun addRoundCorner(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        // Five zero arguments are taken as a line to the origin instead of a corner.
        if (x1 == 0f && y1 == 0f && x2 == 0f && y2 == 0f && radius == 0f) {
            lineTo(0f, 0f)
        } else {
            arcCalculator.calculate(lastPoint.x, lastPoint.y, x1, y1, x2, y2, radius)
            lineTo(arcCalculator.getTangentA().x, arcCalculator.getTangentA().y)
            // forceMoveTo false joins the arc to the line just drawn to the first tangent point.
            arcTo(arcCalculator.getBounds(),
                arcCalculator.getStartAngle(),
                arcCalculator.getSweepAngle(), false)
            // The arc ends on its oval at startAngle + sweepAngle; that becomes the new pen position.
            val bounds = arcCalculator.getBounds()
            // Angles are degrees, so the sum is converted for cos and sin; in the ArcCalculator
            // example, start -90 plus sweep 90 gives 0° and the pen lands at (10,2), the second
            // tangent.
            val endAngle = Math.toRadians((arcCalculator.getStartAngle() + arcCalculator.getSweepAngle()).toDouble())
            lastPoint.set(bounds.centerX() + bounds.width() / 2f * Math.cos(endAngle).toFloat(),
                bounds.centerY() + bounds.height() / 2f * Math.sin(endAngle).toFloat())
        }
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    /**
     * Adds a rectangle, alternating between CW and CCW direction on each call
     */
    fun addRectCycled(x: Float, y: Float, width: Float, height: Float) {
        addRect(x, y, x + width, y + height, directions[directionIndex])
        directionIndex = (directionIndex + 1) % directions.size
    }

}
