/*
 * Fits a circle of the given radius into the corner at B formed by rays B→A and B→C, and reports
 * its bounding square, the first tangent point and the start and sweep angles in degrees for
 * Path.arcTo. All working objects are fields reused on every calculate call, so getters return the
 * same mutable objects and their values hold only until the next call.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

/**
 * 圆角计算，输入3个交点 + 1个半径，计算出对应圆角的弧度、位置与样式
 */
class ArcCalculator {

    companion object

    private val pointA: PointF = PointF()
    private val pointB: PointF = PointF()
    private val pointC: PointF = PointF()
    private val vectorBA: Vector2D = Vector2D()
    private val vectorBC: Vector2D = Vector2D()
    // 圆心
    private val arcCenter: PointF = PointF()
    private val bisector: Vector2D = Vector2D() // B & MO
    private val radiusA: Vector2D = Vector2D()
    private val radiusB: Vector2D = Vector2D()
    private val xAxis: Vector2D = Vector2D(1f, 0f)
    private val bounds: RectF = RectF()
    private val tangentA = PointF()
    private val tangentB = PointF()

    private var startAngle = 0f
    private var sweepAngle = 0f

    fun getBounds() = bounds

    fun getStartAngle() = startAngle

    fun getSweepAngle() = sweepAngle

    fun getTangentA() = tangentA

    fun calculate(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, radius: Float) {
        pointA.set(x1, y1)
        pointB.set(x2, y2)
        pointC.set(x3, y3)
        vectorBA.setBetween(pointB, pointA)
        vectorBC.setBetween(pointB, pointC)
        // 夹角一半
        val theta: Float = vectorBA.angleBetween(vectorBC) / 2
        // B -- N 距离
        val hypotenuse: Float = radius / sin(theta.toDouble()).toFloat()
        // Bisector
        vectorBA.addTo(vectorBC, bisector)
        // The bisector is the sum of the unit vectors along BA and BC; the centre lies on it at
        // r/sin(theta) from B. Example: A=(0,0), B=(10,0), C=(10,10), r=2 gives theta=45°,
        // bisector (-1,1) and centre (8,2).
        val ax = pointB.x + hypotenuse * bisector.getNormalized().getX()
        val ay = pointB.y + hypotenuse * bisector.getNormalized().getY()
        arcCenter.set(ax, ay)
        bounds.set(arcCenter.x - radius, arcCenter.y - radius,
            arcCenter.x + radius, arcCenter.y + radius)
        val shortCathetus = radius / tan(theta.toDouble()).toFloat()
        // 切点 A
        tangentA.set(pointB.x + vectorBA.getNormalized().getX() * shortCathetus,
            pointB.y + vectorBA.getNormalized().getY() * shortCathetus)
        tangentB.set(pointB.x + vectorBC.getNormalized().getX() * shortCathetus,
            pointB.y + vectorBC.getNormalized().getY() * shortCathetus)

        radiusA.setBetween(arcCenter, tangentA)
        radiusB.setBetween(arcCenter, tangentB)

        val cross = radiusA.cross(radiusB)
        val sign = cross[2] / abs(cross[2])

        // Continuing the example, tangents (8,0) and (10,2) give radii (0,-2) and (2,0), cross +4
        // and sweep +90, and start is -90 because radiusA.y is not positive.
        sweepAngle = sign * radiusA.angleTo(radiusB)
        startAngle = if (radiusA.getY() > 0) radiusA.angleTo(xAxis) else -radiusA.angleTo(xAxis)
    }
}
