/*
 * Base for gradients that collect colour stops and turn them into an Android Shader; subclasses
 * implement createShader, and getColors and getPositions give parallel arrays in the order addStop
 * was called.
 */
package com.syvonix.lib.applet.canvas.paint

import android.graphics.Shader
import java.util.ArrayList
import java.util.UUID

abstract class GradientPaint {

    companion object {

        /**
         * Shared placeholder whose createShader throws, so it must be swapped for a real gradient
         * before a shader is built.
         */
        val SOLID = object : GradientPaint() {
            override fun createShader(): Shader {
                throw IllegalArgumentException("DO NOT USE THIS, REPLACE THIS WITH OTHER CanvasGradient")
            }
        }

    }

    private val id = UUID.randomUUID().toString()

    private val stops = ArrayList<ColorStop>()

    fun getColors(): IntArray {
        return IntArray(stops.size) {
            stops[it].getColor()
        }
    }

    fun getPositions(): FloatArray {
        return FloatArray(stops.size) {
            stops[it].getPosition()
        }
    }

    internal class ColorStop(
        private val position: Float,
        private val color: Int
    ) {

        fun getColor(): Int {
            return color
        }

        fun getPosition(): Float {
            return position
        }

    }

    fun addStop(position: Float, color: Int) {
        stops.add(ColorStop(position, color))
    }

    abstract fun createShader(): Shader

}
