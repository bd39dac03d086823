/*
 * Makes a list of steps act as one step, passing each stage call to every child in list order.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

/**
 * Runs its steps in order as one step.
 */
class DrawStepGroup(private val steps: List<DrawStep>) : DrawStep {
    override var name: String = ""

    override fun onCreate() {
        steps.forEach { it.onCreate() }
    }

    override fun onPrepare() {
        steps.forEach { it.onPrepare() }
    }

    /**
     * In a path group, this order makes the path reset run before its drawing step.
     */
    override fun onDraw(canvas: Canvas) {
        steps.forEach { it.onDraw(canvas) }
    }

    override fun onRecycle() {
        steps.forEach { it.onRecycle() }
    }
}
