package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.media.video.live.PipLivePlayerView
import com.syvonix.lib.applet.media.video.live.PipLivePusherView
import com.syvonix.lib.applet.media.video.player.BoundPlayer

/**
 * The layer over the activity's content that holds the fullscreen video and the floating
 * picture-in-picture windows (video, live player, live pusher).
 */
@SuppressLint("ViewConstructor")
class PlayerWindowView(private val host: Host) : FrameLayout(host.activity) {

    @get:JvmName("fullscreenPlayerValue")
    private val fullscreenPlayer: VideoPlayer by lazy {
        VideoPlayer(context).also { addView(it, 0, LayoutParams(-1, -1)) }
    }

    private var pipVideo: VideoPlayer? = null
    private var pipVideoOwner: BoundPlayer? = null
    private var pipVideoPrevious: VideoPlayer? = null
    private var pipLivePlayer: PipLivePlayerView? = null
    private var pipLivePusher: PipLivePusherView? = null

    /** The window's own player, shown full size; a bound player moves onto it for fullscreen. */
    fun getVideoPlayer(): VideoPlayer {
        fullscreenPlayer.visibility = View.VISIBLE
        return fullscreenPlayer
    }

    /** The fullscreen player, handed back: the window hides it. */
    fun getFullscreenPlayer(): VideoPlayer {
        fullscreenPlayer.visibility = View.GONE
        return fullscreenPlayer
    }

    fun isFullScreen(): Boolean = indexOfChild(fullscreenPlayer) >= 0 && fullscreenPlayer.visibility == View.VISIBLE

    fun getFullScreenContainer(): FrameLayout = fullscreenPlayer

    fun attach(player: BoundPlayer, rect: Rect) {
        val view = VideoPlayer(context)
        pipVideo = view
        pipVideoOwner = player
        pipVideoPrevious = player.getVideoPlayer()
        addView(view, pipParams(rect))
        player.setVideoPlayer(view)
    }

    fun attach(context: LivePlayerContext, rect: Rect) {
        val view = PipLivePlayerView(host)
        view.setOnInternalClose { closeLivePlayer() }
        pipLivePlayer = view
        addView(view, pipParams(rect))
        view.attachLivePlayer(context)
    }

    fun attach(context: LivePusherContext, rect: Rect) {
        val view = PipLivePusherView(host)
        view.setOnInternalClose { closeLivePusher() }
        pipLivePusher = view
        addView(view, pipParams(rect))
        view.attachLivePusher(context)
    }

    /** A window two thirds of the screen wide in the bottom-right corner, with the view's aspect. */
    private fun pipParams(rect: Rect): LayoutParams {
        val width = resources.displayMetrics.widthPixels / 3 * 2
        val height = if (rect.width() > 0) width * rect.height() / rect.width() else width * 9 / 16
        return LayoutParams(width, height, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, 24, 160)
        }
    }

    /** Ends the video window and gives the picture back to the page's view. */
    fun stopVideo() {
        val owner = pipVideoOwner
        pipVideo?.let { removeView(it) }
        pipVideoPrevious?.let { owner?.setVideoPlayer(it) }
        owner?.setPipActive(false)
        pipVideo = null
        pipVideoOwner = null
        pipVideoPrevious = null
    }

    /** Closes the video window and pauses the video. */
    fun closeVideo() {
        pipVideoOwner?.pause()
        stopVideo()
    }

    fun stopLivePlayer() {
        pipLivePlayer?.let {
            it.detachPlayer()
            removeView(it)
        }
        pipLivePlayer = null
    }

    fun closeLivePlayer() = stopLivePlayer()

    fun stopLivePusher() {
        pipLivePusher?.let {
            it.release()
            removeView(it)
        }
        pipLivePusher = null
    }

    fun closeLivePusher() = stopLivePusher()

    fun isVideoInPip(): Boolean = pipVideo != null

    fun isLivePlayerInPip(): Boolean = pipLivePlayer != null

    fun isLivePusherInPip(): Boolean = pipLivePusher != null

    /** The screen turned or went fullscreen: the video window stays hidden under a fullscreen video. */
    fun onScreenChange() {
        pipVideo?.visibility = if (isFullScreen()) View.GONE else View.VISIBLE
    }
}
