package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * Sizes from the applet are in CSS pixels (dp); toPx turns them into device pixels.
 */
internal object DimensionUtils {
    fun orZero(value: Int?): Int = value.orZero()

    fun orZero(value: Long?): Long = value.orZero()

    fun orZero(value: Float?): Float = value.orZero()

    fun orZero(value: Double?): Double = value.orZero()

    fun orDefault(value: Number?, default: Number): Number = value ?: default

    /**
     * Null gives 0.
     */
    fun toPx(value: Number?, context: Context): Int = value.toNumber().dp2px(context)

    /**
     * 750rpx is the window width, e.g. 375rpx is half of it.
     */
    fun rpxToPx(rpx: Int, context: Context): Int = rpx * context.windowWidth() / 750

    /**
     * The angle is already in radians; a missing value (NaN) gives the default.
     */
    fun toRadians(value: Double, default: Int): Double = if (value.isNaN()) default.toDouble() else value
}

internal object DisplayUtils {
    @JvmStatic
    fun dp2px(context: Context, dp: Number): Int = dp.dp2px(context)

    @JvmStatic
    fun dp2px(view: android.view.View, dp: Number): Int = dp.dp2px(view.context)
}
