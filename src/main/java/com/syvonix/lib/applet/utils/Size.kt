/*
 * Integer and float sizes that only subclasses can change, compared by value. Their mutable
 * subclasses set both dimensions together.
 */
package com.syvonix.lib.applet.utils

/**
 * A width and height in whole units, equal to any other Size of the same values.
 */
open class Size(width: Int, height: Int) {

    var width: Int = width
        /**
         * The protected setter lets only subclasses such as MutableSize change a dimension.
         */
        protected set

    var height: Int = height
        protected set

    /**
     * Only values are compared, so MutableSize(2, 3) equals Size(2, 3). A mutable size changed by
     * set also changes its hash.
     */
    override fun equals(other: Any?): Boolean =
        other is Size && other.width == width && other.height == height

    /**
     * For example, a size of 2x3 hashes to 31*2 + 3 = 65.
     */
    override fun hashCode(): Int = 31 * width + height

    override fun toString(): String = "${width}x$height"
}

/**
 * Size2 is another name for the same class.
 */
typealias Size2 = Size

class MutableSize(width: Int, height: Int) : Size(width, height) {

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}

open class SizeF(width: Float, height: Float) {

    var width: Float = width
        protected set

    var height: Float = height
        protected set

    override fun equals(other: Any?): Boolean =
        other is SizeF && other.width == width && other.height == height

    override fun hashCode(): Int = 31 * width.hashCode() + height.hashCode()

    override fun toString(): String = "${width}x$height"
}

class MutableSizeF(width: Float, height: Float) : SizeF(width, height) {

    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
