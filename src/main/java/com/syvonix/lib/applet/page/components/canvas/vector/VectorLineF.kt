/*
 * Holds a 2D float vector whose components, length and unit direction stay in step, because every
 * `set` overload funnels into `set(x, y)`, which recomputes `module` and `unit` together. Angle
 * helpers read the components, and the arithmetic operators return new instances instead of
 * changing this one.
 */
package com.syvonix.lib.applet.page.components.canvas.vector

import android.graphics.PointF
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorLineF {
    var x = 0f
        private set

    var y = 0f
        private set

    /**
     * Euclidean length, recomputed on each `set`; for example, (3, 4) gives 5.
     */
    var module = 0f
        private set

    /**
     * 模长为1的归一化向量
     */
    val unit = PointF()

    private fun calculateModule() = sqrt(x.pow(2) + y.pow(2))

    constructor() : this(0f, 0f)
    constructor(x: Float, y: Float) {
        set(x, y)
    }

    constructor(from: PointF, to: PointF) {
        set(from, to)
    }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
        this.module = calculateModule()
        // A zero-length vector gets a (0, 0) unit vector, because dividing by a zero module would
        // give NaN components.
        if (module == 0f) {
            unit.set(0f, 0f)
        } else {
            unit.set(x / module, y / module)
        }
    }

    /**
     * The vector points from `from` to `to`, so (1, 1) to (4, 5) yields (3, 4).
     */
    fun set(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun set(vector: VectorLineF) {
        set(vector.x, vector.y)
    }

    /**
     * 返回向量的x轴分量的符号
     *
     * @return 1：0.0f < x　；-1：x < 0.0f；0：0.0f == x
     */
    fun symbolOfX(): Int {
        // Zero is handled first because 0/0 would be NaN; otherwise x divided by its absolute
        // value gives ±1, e.g. -2.5 / 2.5 = -1.
        return if (0.0f == x) {
            0
        } else {
            (x / x.absoluteValue).toInt()
        }
    }

    /**
     * 返回向量的y轴分量的符号
     *
     * @return 1：0.0f < y　；-1：y < 0.0f；0：0.0f == y
     */
    fun symbolOfY(): Int {
        return if (0.0f == y) {
            0
        } else {
            (y / y.absoluteValue).toInt()
        }
    }

    /**
     * 相反的向量
     */
    fun reverseVectorLineF() = VectorLineF(-x, -y)

    /**
     * 数量积/点积
     */
    fun innerProduct(line: VectorLineF) = x * line.x + y * line.y

    /**
     * 当前向量与另一个向量的夹角弧度
     */
    fun radianWith(line: VectorLineF) = acos(innerProduct(line) / (this.module * line.module))

    /**
     * 当前向量与另一个向量的夹角角度
     */
    fun degreesWith(line: VectorLineF) = Math.toDegrees(radianWith(line).toDouble()).toFloat()

    operator fun plus(other: VectorLineF): VectorLineF {
        return VectorLineF(this.x + other.x, this.y + other.y)
    }

    /**
     * The factor goes through `toFloat()`, so any numeric type scales both components; e.g. (3, 4)
     * * 2 gives (6, 8).
     */
    operator fun times(number: Number): VectorLineF {
        return VectorLineF(this.x * number.toFloat(), this.y * number.toFloat())
    }

    /**
     * Division by zero follows float rules and gives infinite or NaN components instead of
     * throwing.
     */
    operator fun div(number: Number): VectorLineF {
        return VectorLineF(this.x / number.toFloat(), this.y / number.toFloat())
    }

    override fun toString(): String {
        return "VectorLineF(x=$x, y=$y)"
    }
}
