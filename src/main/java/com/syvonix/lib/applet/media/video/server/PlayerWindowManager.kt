/*
 * Coordinates picture-in-picture and fullscreen for video, live-player and live-pusher components
 * inside one activity, all through a single PlayerWindowView that is created on demand in the
 * activity's content FrameLayout and found again by its id. Starting PiP measures the component's
 * rectangle relative to the content view, sends an "enter" event to the JS service, attaches the
 * context to the window and records it in one of the volatile PiP fields. The stop and close
 * methods read and clear those fields. Entering fullscreen saves the current orientation and a
 * PendingFullscreenInfo, then swaps the window's player into the player context. Leaving
 * fullscreen restores the orientation, hands back the page's own player taken from the registered
 * containers, and tells the fullscreen callbacks.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.controller.ActivityController
import com.syvonix.lib.applet.controller.FullscreenHandlerProvider
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.checkState
import com.syvonix.lib.applet.media.video.getFullscreenOrientation
import com.syvonix.lib.applet.media.video.player.BoundPlayer
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.modules.ext.getRelativePositionTo
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.util.LinkedList
import com.syvonix.lib.applet.modules.ext.dispatch

object PlayerWindowManager {
    private const val TAG = "PlayerWindowManager"

    /**
     * Keyed by pageCoreId, so a second container with the same id replaces the first.
     * stopFullscreenMode reads it with the saved fullscreen pageId to find the player to give
     * back.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()
    /**
     * The register method keeps duplicates out. Every callback is dispatched both when fullscreen
     * is entered and when it is left.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()
    // 大多数时候等同于 Orientation.Portrait，但有特殊情况是例如界面支持横屏，在横屏时进入全屏。
    private var notFullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.pageCoreId, vpc)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.pageCoreId)
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!fullscreenStateCallbacks.contains(callback)) {
            fullscreenStateCallbacks.add(callback)
        }
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (fullscreenStateCallbacks.contains(callback)) {
            fullscreenStateCallbacks.remove(callback)
        }
    }

    /**
     * Each of these three fields holds the component currently floating. It is set only after a
     * successful attach, and cleared by the matching stop or close method.
     */
    @Volatile
    var livePlayerInPipMode: LivePlayerContext? = null
    @Volatile
    var livePusherInPipMode: LivePusherContext? = null
    @Volatile
    var videoPlayerInPipMode: BoundPlayer? = null
    /**
     * A non-null value means fullscreen is active. Only one player is tracked, so starting
     * fullscreen for another player overwrites it.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null

    val isInFullscreenMode: Boolean get() = pendingFullscreenInfo != null

    /**
     * True only when fullscreen is active and both the page id and the player id match the saved
     * info.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean =
        isInFullscreenMode && pendingFullscreenInfo?.pageId == pageId && pendingFullscreenInfo?.playerId == playerId

    /**
     * Only the "switchTab" type has any effect. Floating components are marked to stay in PiP, and
     * the video is paused after PiP is allowed, in the same order that startVideoPipMode uses.
     */
    fun keepPipMode(type: String) {
        if (type == "switchTab") {
            videoPlayerInPipMode?.setPipAllowed(true)
            videoPlayerInPipMode?.pause()
            livePlayerInPipMode?.pipActive = true
            livePusherInPipMode?.pipActive = true
        }
    }

    /**
     * The window is asked to close only when a video is recorded, but the field is cleared in
     * every case.
     */
    fun closeVideoPipMode(host: Host) {
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).closeVideo()
        }
        videoPlayerInPipMode = null
    }

    fun closeLivePlayerPipMode(host: Host) {
        if (livePlayerInPipMode != null) {
            obtainPlayerWindow(host).closeLivePlayer()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        if (livePusherInPipMode != null) {
            obtainPlayerWindow(host).closeLivePusher()
        }
        livePusherInPipMode = null
    }

    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    /**
     * Asks the window view, not the field. Because it goes through obtainPlayerWindow, calling it
     * creates and adds the window if none exists yet.
     */
    fun isVideoInPipMode(host: Host): Boolean = obtainPlayerWindow(host).isVideoInPip()

    fun isLivePlayerInPipMode(host: Host): Boolean = obtainPlayerWindow(host).isLivePlayerInPip()

    fun isLivePusherInPipMode(host: Host): Boolean = obtainPlayerWindow(host).isLivePusherInPip()

    /**
     * Stops at the first true check. Each check may create the window.
     */
    fun isInPipMode(host: Host): Boolean =
        isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)

    /**
     * Returns the same shared window that obtainPlayerWindow gives.
     */
    fun takeControl(host: Host): PlayerWindowView {
        return obtainPlayerWindow(host)
    }

    /**
     * Searches for the window by id under android.R.id.content. If it is missing, a new one gets
     * that id and is added with -1/-1 (MATCH_PARENT) width and height, so later calls return the
     * same view.
     */
    fun obtainPlayerWindow(host: Host): PlayerWindowView {
        val contentView = host.activity.findViewById<FrameLayout>(android.R.id.content)
        var playerWindowView: PlayerWindowView? =
            contentView.findViewById(R.id.fin_applet_player_window)
        if (playerWindowView == null) {
            playerWindowView = PlayerWindowView(host).apply {
                id = R.id.fin_applet_player_window
            }
            contentView.addView(playerWindowView, FrameLayout.LayoutParams(-1, -1))
        }
        return playerWindowView
    }

    /**
     * Re-lays out the window only while a video is floating. Both fullscreen transitions call it
     * after they switch orientation.
     */
    fun pipViewScreenChange(host: Host) {
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).onScreenChange()
        }
    }

    /**
     * Returns early if the window already shows a live player. If the context has no view, nothing
     * is attached and the field stays unset.
     */
    fun startLivePlayerPipMode(livePlayerContext: LivePlayerContext, pause: Boolean) {
        val host = livePlayerContext.host
        if (isLivePlayerInPipMode(host)) {
            return
        }
        val playerWindowView = obtainPlayerWindow(host)
        livePlayerContext.view?.let {
            val relativePositionTo = it.getRelativePositionTo(android.R.id.content)
            // Example: a 640x360 view whose top-left is at (20, 300) relative to content gives
            // Rect(20, 300, 660, 660).
            val pipRect = Rect(relativePositionTo.x, relativePositionTo.y, relativePositionTo.x + it.width, relativePositionTo.y + it.height)
            if (pause) {
                livePlayerContext.pipActive = true
            }
            // The JS side is told "enter" before the view moves into the window.
            liveComponentNotifyEnterOrLeave(livePlayerContext.host, livePlayerContext.getNativeViewId(), true)
            playerWindowView.attach(livePlayerContext, pipRect)
            livePlayerInPipMode = livePlayerContext
        }
    }

    /**
     * Works like startLivePlayerPipMode, but for the pusher context and its field.
     */
    fun startLivePusherPipMode(livePusherContext: LivePusherContext, pause: Boolean) {
        val host = livePusherContext.host
        if (isLivePusherInPipMode(host)) {
            return
        }
        val playerWindowView = obtainPlayerWindow(host)
        livePusherContext.view?.let {
            val relativePositionTo = it.getRelativePositionTo(android.R.id.content)
            val pipRect = Rect(relativePositionTo.x, relativePositionTo.y, relativePositionTo.x + it.width, relativePositionTo.y + it.height)
            if (pause) {
                livePusherContext.pipActive = true
            }
            liveComponentNotifyEnterOrLeave(host, livePusherContext.getNativeViewId(), true)
            playerWindowView.attach(livePusherContext, pipRect)
            livePusherInPipMode = livePusherContext
        }
    }

    /**
     * Proceeds only when the context exists for this app, page and player and checkState(3)
     * passes. If getVideoPlayer returns null, nothing happens.
     */
    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, pause: Boolean) {
        if (isVideoInPipMode(host)) {
            return
        }
        val playerWindowView = obtainPlayerWindow(host)
        val videoPlayerContext = PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)
        if (videoPlayerContext != null && videoPlayerContext.checkState(3)) {
            videoPlayerContext.getVideoPlayer()?.let {
                val relativePositionTo = it.getRelativePositionTo(android.R.id.content)
                val pipRect = Rect(relativePositionTo.x, relativePositionTo.y, relativePositionTo.x + it.width, relativePositionTo.y + it.height)
                if (pause) {
                    // PiP is allowed before the pause.
                    videoPlayerContext.setPipAllowed(true)
                    videoPlayerContext.pause()
                }
                videoNotifyEnterOrLeave(host, videoPlayerContext, true)
                playerWindowView.attach(videoPlayerContext, pipRect)
                // The context is marked PiP-active only after the attach. stopVideoPipMode checks
                // this flag.
                videoPlayerContext.setPipActive(true)
                videoPlayerInPipMode = videoPlayerContext
            }
        }
    }

    /**
     * direction -1 uses the context's own fullscreen orientation, -90 gives reverse landscape, 90
     * gives landscape, and any other value, such as 0, gives portrait.
     */
    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int = -1) {
        val activity = host.activity
        if (!isInFullscreenMode(pageId, playerId)) {
            // The orientation is saved only when this player is not already fullscreen, so a
            // repeat call (for example, a new direction) does not overwrite it with the landscape
            // value.
            notFullscreenOrientation = activity.requestedOrientation
        }
        // Unlike notFullscreenOrientation, this is captured on every call.
        val oldOrientationIfNeedRotate = activity.requestedOrientation
        val oldSystemUiVisibility = activity.window.decorView.systemUiVisibility

        // The cutout mode is read only on API 28 and above. Older versions record 0.
        val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            0
        }

        // Set before the player context block runs, so isInFullscreenMode is already true for this
        // player.
        pendingFullscreenInfo = PendingFullscreenInfo(
            pageId, playerId,
            true, oldOrientationIfNeedRotate, oldSystemUiVisibility,
            cutoutMode
        )
        // The block runs with the player context as its receiver, so "this" below is that context.
        PlayerServiceManager.obtainPlayerContext(host.appId, pageId, playerId) {
            val playerWindowView = obtainPlayerWindow(host)
            val orientation = when {
                direction == -1 -> this.getFullscreenOrientation()
                direction == -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                direction == 90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity.requestedOrientation = orientation
            val player = playerWindowView.getVideoPlayer()
            val fullscreen = this.getVideoPlayer()?.isFullscreen() ?: false
            // The window player's same-layer and fullscreen flags are synced to the context's
            // current player, and only when they differ. The context then switches to the window
            // player.
            if (player.isFullscreen() != fullscreen) {
                player.setSameLayer(fullscreen)
                player.setFullscreen(fullscreen)
            }
            this.setVideoPlayer(player)
            host.pageView?.run {
                if (this is AppPage) {
                    // Posted to the page view, so the page's fullscreen layout change runs later
                    // and not inside this call.
                    post { this.setVideoFullscreen(true, true) }
                }
            }
            // Callbacks get the window player and the orientation that was just requested.
            fullscreenStateCallbacks.dispatch { it.onFullscreenStateChanged(pageId, player, playerId, true, activity.requestedOrientation) }
            pipViewScreenChange(host)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        // Does nothing when fullscreen is not active. The info is cleared first, so
        // isInFullscreenMode is already false for the rest of this method.
        pendingFullscreenInfo?.let { info ->
            pendingFullscreenInfo = null
            info.pendingFullscreen = false
            val windowPlayer = obtainPlayerWindow(host).getFullscreenPlayer()
            activity.requestedOrientation = notFullscreenOrientation
            // The context is found from the window's fullscreen player ids, while the player
            // handed back comes from the container registered for the saved page id.
            val context = PlayerServiceManager.getPlayerContext(host.appId, windowPlayer.pageId, windowPlayer.playerId)
            val player = vpcMap[info.pageId].getPlayer(info.playerId)
            context?.let {
                it.setVideoPlayer(player)
                it.setFullscreen(false)
            }
            // On leaving, callbacks always get 0 as the orientation.
            fullscreenStateCallbacks.dispatch { it.onFullscreenStateChanged(info.pageId, player, info.playerId, false, 0) }
            host.pageView?.run {
                if (this is AppPage) {
                    // Embedded fullscreen is undone by clearing the flag and resetting and
                    // refreshing the page layout. For an AppHost, an ActivityController handler,
                    // if that is the handler type, also exits fullscreen.
                    if (pageCore.videoEmbeddedFullScreen) {
                        pageCore.videoEmbeddedFullScreen = false
                        resetPageLayout()
                        refreshPageLayout()
                        if (host is AppHost) {
                            (FullscreenHandlerProvider.getHandler(host) as? ActivityController)?.exitFullscreen()
                        }
                    }
                    post { this.setVideoFullscreen(false, false) }
                }
            }
            pipViewScreenChange(host)
            // Playback resumes last, after the player is handed back and the window has been
            // re-laid out.
            context?.resume()
        }
    }

    /**
     * The return inside run leaves the whole method, so the field stays set when the recorded
     * player is not in PiP. stopPipMode runs only on the passed context, not on the recorded one.
     */
    fun stopLivePlayerPipMode(host: Host, livePlayerContext: LivePlayerContext? = null) {
        livePlayerInPipMode?.run {
            if (!isInPipMode()) {
                return
            }
            obtainPlayerWindow(host).stopLivePlayer()
            liveComponentNotifyEnterOrLeave(host, getNativeViewId(), false)
            livePlayerContext?.stopPipMode()
        }
        livePlayerInPipMode = null
    }

    fun stopLivePusherPipMode(host: Host, livePusherContext: LivePusherContext, immediate: Boolean) {
        // When not immediate, only stopPipMode is scheduled after 500 ms. The window, the pusher
        // and the field are left as they are.
        if (!immediate) {
            MainThreadHandler.getHandler().postDelayed({
                livePusherContext.stopPipMode()
            }, 500L)
            return
        }
        livePusherInPipMode?.run {
            if (!isInPipMode()) {
                return
            }
            obtainPlayerWindow(host).stopLivePusher()
            // The leave event uses the recorded context's host, not the host parameter.
            liveComponentNotifyEnterOrLeave(this.host, getNativeViewId(), false)
            livePusherContext.stopPusher()
            // Once the pusher is stopped, PiP is ended and its window hidden 800 ms later.
            MainThreadHandler.getHandler().postDelayed({
                livePusherContext.stopPipMode()
                host.hideWindow(livePusherContext)
            }, 800L)
        }
        livePusherInPipMode = null
    }

    fun stopVideoPipMode(host: Host) {
        videoPlayerInPipMode?.run {
            // The return leaves the method while keeping the field when the recorded player is not
            // PiP-active.
            if (!isPipActive()) {
                return
            }
            obtainPlayerWindow(host).stopVideo()
            videoNotifyEnterOrLeave(host, this, false)
            // When not fullscreen, the surface is bound again as soon as the inline player has
            // one, so it draws again after leaving the window.
            if (!isInFullscreen()) {
                getVideoPlayer()?.onSurfaceAvailable { surface ->
                    setSurface(surface)
                }
            }
            setPipAllowed(false)
        }
        videoPlayerInPipMode = null
    }

    /**
     * The event name carries the view id and type. For id "v1" entering, the name is
     * "pictureInPictureStatus_v1_enter" with payload {"type":"enter"}.
     */
    fun videoNotifyEnterOrLeave(host: Host, pContext: BoundPlayer, enter: Boolean) {
        val json = JSONObject()
        val type = if (enter) "enter" else "leave"
        json.put("type", type)
        host.sendToServiceJSBridge("pictureInPictureStatus_${pContext.getNativeViewId()}_${type}", json.toString(), 0, null)
    }

    /**
     * Uses one fixed event name and puts the id in the payload. With a null nativeViewId,
     * org.json's put removes that key, so it is left out.
     */
    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, enter: Boolean) {
        val json = JSONObject()
        val type = if (enter) "enter" else "leave"
        json.put("type", type)
        json.put("nativeViewId", nativeViewId)
        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", json.toString(), 0, null)
    }

    /**
     * Records the fullscreen player and the window state at entry. pendingFullscreen is true when
     * created and set false in stopFullscreenMode.
     */
    data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

    /**
     * orientation is the requested activity orientation on entering fullscreen and 0 on leaving.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(pageId: Int, player: VideoPlayer, playerId: String, fullscreen: Boolean, orientation: Int)
    }
}
