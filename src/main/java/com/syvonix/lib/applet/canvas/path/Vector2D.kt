/*
 * Mutable 2D vector that keeps its unit direction in point, recomputed by update whenever set
 * changes the components, and builds the normalized Vector2D lazily from it. Angles come from acos
 * of the normalized dot product, in radians for angleBetween and degrees for angleTo.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

internal class Vector2D constructor(
    private var x: Float = 0f,
    private var y: Float = 0f
) {

    private val point: PointF = PointF()
    private var normalized: Vector2D? = null

    init {
        update()
    }

    /**
     * The cached copy is cleared by update, so a new one is built after each change; a reference
     * held earlier keeps the old direction.
     */
    fun getNormalized(): Vector2D {
        if (normalized == null) {
            normalized = Vector2D(point.x, point.y)
        }
        return normalized!!
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun isZero(): Boolean {
        return x == 0f && y == 0f
    }

    fun length(): Float {
        return sqrt(x.toDouble().pow(2).toFloat() + y.toDouble().pow(2).toFloat())
    }

    private fun update() {
        // A zero vector gets a zero direction instead of dividing by zero length.
        if (isZero()) {
            point.set(0f, 0f)
        } else {
            point.set(x / length(), y / length())
        }
        normalized = null
    }

    fun set(x: Float, y: Float) {
        if (this.x != x || this.y != y) {
            this.x = x
            this.y = y
            update()
        }
    }

    fun setBetween(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun dot(vector: Vector2D): Float {
        return x * vector.x + y * vector.y
    }

    fun cross(vector: Vector2D): FloatArray {
        val n = FloatArray(3)
        n[0] = 0.0f
        n[1] = 0.0f
        n[2] = x * vector.y - vector.x * y
        return n
    }

    fun angleBetween(vector: Vector2D): Float {
        return acos(dot(vector) / (length() * vector.length()))
    }

    /**
     * Adds unit vectors, not raw ones, so the result points along the bisector of the two
     * directions whatever their lengths.
     */
    fun addTo(vector: Vector2D, angleMidTo: Vector2D) {
        angleMidTo.set(point.x + vector.point.x, point.y + vector.point.y)
    }

    fun angleTo(vector: Vector2D): Float {
        return Math.toDegrees(angleBetween(vector).toDouble()).toFloat()
    }

    override fun toString(): String {
        return "VectorF2D(x=$x, y=$y)"
    }

}
