/*
 * Shows a second, picture-in-picture copy of a live player inside a black PipBaseView.
 * attachLivePlayer keeps the source context and builds a new player from copies of its params with
 * pipMode set. It wraps that player in pipContext, adds its view to the container, starts it, and
 * registers a lifecycle observer that stops it on pause and plays it on resume. detachPlayer
 * undoes those steps, and closePip calls it, runs the close callback and tells PlayerWindowManager
 * that the component left PiP mode. Tapping the view navigates back to the page that owns the
 * source player.
 */
package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PipBaseView
import com.syvonix.lib.applet.media.video.livecontainer.LivePlayerRegistry
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

@SuppressLint("ViewConstructor")
class PipLivePlayerView(private val host: Host) : PipBaseView(host) {

    /**
     * The source player being mirrored, while pipContext holds the player created for this window.
     */
    private var livePlayerContext: LivePlayerContext? = null
    private var pipContext: LivePlayerContext? = null

    private var internalCloseCallback: (() -> Unit)? = null

    private val pipContainer by lazy {
        findViewById<FrameLayout>(R.id.pip_live_player_container)
    }
    private val closeButton by lazy {
        findViewById<ImageView>(R.id.pip_live_player_close_btn)
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_pip_live_player, this, true)

        id = R.id.fin_applet_pip_live_player
        setBackgroundColor(Color.BLACK)
        setOnClickListener {
            livePlayerContext?.run {
                val pageStack = host.getPageStack() ?: return@run
                // A missing pageId maps to -1. If no page is found, view is null and the loop does
                // not run.
                val view = pageStack.getPage(pageCore?.pageId ?: -1)
                // Go back until the page that owns the player is on top
                while (view != null && pageStack.getTopPage() != view) {
                    host.navigateBack()
                }
            }
        }
        closeButton.setOnClickListener {
            closePip()
        }
    }

    /**
     * Acts only on pipContext, so host pause and resume leave the source player alone.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {

        override fun onPause() {
            super.onPause()
            pipContext?.stopPlayer()
        }

        override fun onResume() {
            super.onResume()
            pipContext?.play()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The observer is also removed in detachPlayer, so it is gone whichever comes first.
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    fun setOnInternalClose(callback: () -> Unit) {
        internalCloseCallback = callback
    }

    fun attachLivePlayer(livePlayerContext: LivePlayerContext) {
        this.livePlayerContext = livePlayerContext
        // With no source player the context is still stored, so closePip can run, but nothing is
        // shown.
        val player = livePlayerContext.player ?: return
        // If instantiateLivePlayer returns null, no player or view is created and no observer is
        // registered.
        LivePlayerRegistry.instantiateLivePlayer(host)?.let {
            // Copy the source player's params through JSON for the new PiP player
            val pipLivePlayerParams = gSon.fromJson(
                gSon.toJson(player.getLivePlayerParams()), LivePlayerParams::class.java
            )

            val showNativeViewParams = gSon.fromJson(
                gSon.toJson(player.getShowNativeViewParams()), ShowNativeViewParams::class.java
            )

            // Only the deserialized copy is marked pipMode, and the source player's own params
            // objects are left unchanged.
            showNativeViewParams.pipMode = true

            val view = it.onCreateLivePlayer(
                context,
                pipLivePlayerParams,
                showNativeViewParams,
                LivePlayerCallback()
            )

            pipContext =
                LivePlayerContext(host, it, view, livePlayerContext.pageCore)
            pipContainer.addView(view,
                FrameLayout
                    .LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    .apply {
                        gravity = Gravity.CENTER
                    }
            )

            pipContext?.play()
            host.lifecycleRegistry.addObserver(lifecycleObserver)
        }
    }

    fun detachPlayer() {
        pipContext?.stopPlayer()
        pipContainer.removeAllViews()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
        pipContext = null
    }

    fun closePip() {
        // Does nothing unless attachLivePlayer has set livePlayerContext.
        livePlayerContext?.let {
            detachPlayer()
            internalCloseCallback?.invoke()
            // Reports with false that the source component has left PiP, then clears the global
            // PiP player reference.
            PlayerWindowManager.liveComponentNotifyEnterOrLeave(it.host, it.getNativeViewId(), false)
            PlayerWindowManager.livePlayerInPipMode = null
        }
    }

}
