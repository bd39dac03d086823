/*
 * Plays a GIF decoded from bytes by reposting a Runnable on the view about every 16 ms while it is
 * animating. Each run picks the frame from the time since b() was called, draws it into one reused
 * bitmap and sets that bitmap as the image. setGif and a() both stop the loop, and a() also drops
 * the decoded GIF. Detaching from the window stops the loop but keeps the GIF, so b() can start it
 * again.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView that plays an animated GIF given as bytes: setGif, then b() starts the animation
 * and a() stops it and drops the GIF.
 */
@Suppress("DEPRECATION")
open class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    private var movie: Movie? = null
    private var frame: Bitmap? = null
    private var startTime = 0L
    private var animating = false

    val gifWidth: Int get() = movie?.width() ?: 0

    val gifHeight: Int get() = movie?.height() ?: 0

    private val frameTask = object : Runnable {
        override fun run() {
            val movie = movie ?: return
            if (!animating) return
            // A reported duration of 0 becomes 1000 ms, so the modulo never divides by zero. With
            // 2500 ms elapsed and a 1000 ms GIF, the frame at 500 ms is drawn.
            val duration = movie.duration().takeIf { it > 0 } ?: 1000
            movie.setTime(((System.currentTimeMillis() - startTime) % duration).toInt())
            // Created on the first frame at the GIF's size, at least 1×1, and reused until a()
            // clears it.
            val bitmap = frame ?: Bitmap.createBitmap(movie.width().coerceAtLeast(1), movie.height().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { frame = it }
            // Cleared to transparent so pixels of the previous frame don't show through
            // transparent parts of the next one.
            bitmap.eraseColor(0)
            movie.draw(Canvas(bitmap), 0f, 0f)
            setImageBitmap(bitmap)
            postDelayed(this, FRAME_DELAY)
        }
    }

    fun setGif(bytes: ByteArray) {
        // Stops any running loop first; b() must be called again to play the new GIF.
        a()
        movie = Movie.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Starts the animation. */
    fun b() {
        // Does nothing if decoding gave no GIF or the loop is already running.
        if (movie == null || animating) return
        animating = true
        startTime = System.currentTimeMillis()
        post(frameTask)
    }

    /** Stops the animation and clears the GIF. */
    fun a() {
        animating = false
        removeCallbacks(frameTask)
        movie = null
        frame = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animating = false
        removeCallbacks(frameTask)
    }

    companion object {
        private const val FRAME_DELAY = 16L
    }
}
