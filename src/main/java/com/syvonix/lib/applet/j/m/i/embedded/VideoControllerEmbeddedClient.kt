/*
 * Draws the controls layer of a same-layer video and routes its touches to the player's
 * controller. The player comes from the shared VideoEmbeddedClients holder, filled in by the
 * matching player client, so every access reads it afresh and may see null before that client has
 * found its player. Drawing clears the canvas and delegates to drawController, falling back to the
 * base drawing when no player exists. A main-thread frame loop waits until 500 ms after surface
 * creation, refreshes once, then stops.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerBase
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.samelayer.widget.EmbeddedViewClient
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoClients: VideoEmbeddedClients
) : EmbeddedViewClient(pageCore, params, widget),
    VideoPlayerBase.VideoPlayerCallback {

    override fun onDrawCanvas(canvas: Canvas, surface: Surface?) {
        if (videoPlayer == null) {
            videoClients.playerClient?.videoPlayer
        }
        if (videoPlayer == null) {
            super.onDrawCanvas(canvas, surface)
            return
        }

        // Clearing to transparent first keeps the previous frame's controls from showing through
        // the new drawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            videoPlayer?.drawController(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null until the player client has found its player, so the widget has no id before then.
     */
    override fun getViewId(): String? = videoPlayer?.playerId

    val videoPlayer: VideoPlayer?
        get() = videoClients.playerClient?.videoPlayer

    /**
     * 记录 surface 创建的时间
     */
    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
    }

    /**
     * A null event returns false before the base class sees it; otherwise the event is consumed
     * only when a player exists and reports touch as enabled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        super.onTouchEvent(event)
        return videoPlayer?.let {
            it.isTouchEnabled
        } ?: false
    }

    /**
     * Stays 0 until onSurfaceCreated runs.
     */
    private var surfaceCreatedTime: Long = 0

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = videoPlayer
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        return videoPlayer?.controller?.dispatchTouchEvent(event) ?: false
    }

    private var frameLoopStopped = false

    /**
     * Reschedules itself every 16 ms until more than 500 ms have passed since surfaceCreatedTime,
     * then refreshes once and stops; e.g. surface at t=1000, a call at t=1200 reschedules and one
     * near t=1516 refreshes. With surfaceCreatedTime still 0, the first call refreshes at once.
     */
    override fun onFrameUpdate() {
        // 将实时画面绑定的时机推迟到 onSurfaceCreated() 之后的一定时间。
        if (System.currentTimeMillis() - surfaceCreatedTime > 500) {
            refresh()
            frameLoopStopped = true
        }
        if (!frameLoopStopped) {
            MainThreadHandler.getHandler().postDelayed({ onFrameUpdate() }, 16)
        }
    }

    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }
}
