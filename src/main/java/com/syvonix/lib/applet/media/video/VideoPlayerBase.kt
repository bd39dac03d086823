package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/** A player view with its fullscreen state and a callback told when its controls change. */
abstract class VideoPlayerBase(context: Context) : FrameLayout(context) {

    @set:JvmName("assignCallback")
    protected var callback: VideoPlayerCallback? = null
    private var fullscreen = false
    @set:JvmName("assignSameLayer")
    protected var sameLayer = false

    fun setCallback(callback: VideoPlayerCallback?) {
        this.callback = callback
    }

    fun isFullscreen(): Boolean = fullscreen

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    interface VideoPlayerCallback {
        /** The controls changed and want to be drawn again. */
        fun onFrameUpdate()
    }
}
