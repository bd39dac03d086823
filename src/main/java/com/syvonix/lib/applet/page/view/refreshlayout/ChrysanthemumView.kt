/*
 * Draws a ring of spokes around the view's centre and animates it by moving the highlight one
 * spoke every 80 ms. start posts a ticker that advances the step, redraws and reposts itself while
 * running; stop and detaching from the window remove it.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The "chrysanthemum" spinner: twelve spokes, one highlighted, turning while started.
 */
class ChrysanthemumView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var startColor = Color.parseColor("#1a888888")
    private var endColor = Color.parseColor("#cc888888")
    private var step = 0
    private var running = false

    private val ticker = object : Runnable {
        override fun run() {
            // The step wraps after the last spoke: 11 goes back to 0.
            step = (step + 1) % SPOKES
            invalidate()
            if (running) {
                postDelayed(this, 80)
            }
        }
    }

    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        invalidate()
    }

    fun start() {
        // A second post would run two tickers and double the speed, so start does nothing while
        // running.
        if (running) return
        running = true
        post(ticker)
    }

    fun stop() {
        running = false
        removeCallbacks(ticker)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(cx, cy)
        // Sizes follow the smaller half-side: in a 48 by 48 px view the radius is 24 and each
        // spoke is 4.8 px wide.
        paint.strokeWidth = radius / 5f
        for (i in 0 until SPOKES) {
            paint.color = if (i == step) endColor else startColor
            canvas.save()
            canvas.rotate(i * 360f / SPOKES, cx, cy)
            // Each spoke runs from half the radius out to the edge, inset by half the stroke so
            // the round cap stays inside the view.
            canvas.drawLine(cx, cy - radius / 2f, cx, cy - radius + paint.strokeWidth / 2f, paint)
            canvas.restore()
        }
    }

    companion object {
        private const val SPOKES = 12
    }
}
