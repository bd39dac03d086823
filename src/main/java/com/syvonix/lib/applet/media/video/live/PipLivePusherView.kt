/*
 * A floating picture-in-picture view that builds a second live pusher from an existing
 * LivePusherContext and shows it in its own container. The source pusher's parameters are copied
 * through a JSON round trip, and the new native view is created with pipMode set. The copy is
 * wrapped in pipLivePusherContext. While the copy exists, an observer on the host lifecycle stops
 * it on pause and sets pipAllowed again on resume. Tapping the view pops pages until the source
 * page is on top. The close button releases the copy, runs the internal close callback and tells
 * PlayerWindowManager the component has left pip mode.
 */
package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PipBaseView
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherRegistry
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

@SuppressLint("ViewConstructor")
class PipLivePusherView(private val host: Host) : PipBaseView(host) {

    /**
     * The pusher this window was opened from; its page core drives the click navigation, and
     * close() does nothing while it is null.
     */
    private var livePusherContext: LivePusherContext? = null
    /**
     * The pusher created for this window; null until attachLivePusher succeeds and again after
     * release.
     */
    var pipLivePusherContext: LivePusherContext? = null
    private val pipLivePusherContainer by lazy { findViewById<FrameLayout>(R.id.pip_live_pusher_container) }
    private val closeBtn by lazy { findViewById<ImageView>(R.id.pip_live_pusher_close_btn) }

    private var internalCloseCallback: (() -> Unit)? = null

    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onResume() {
            super.onResume()
            // Resume only sets pipAllowed on the copy; it does not restart a pusher stopped by
            // onPause.
            pipLivePusherContext?.pipAllowed = true
        }

        override fun onPause() {
            super.onPause()
            pipLivePusherContext?.stopPusher()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_live_pusher, this, true)
        id = R.id.fin_applet_pip_live_pusher
        setBackgroundColor(Color.BLACK)
        setOnClickListener {
            livePusherContext?.run {
                host.getPageStack()?.run {
                    // Finds the source page by id, using -1 when there is no pageCore; if no page
                    // matches, nothing is popped.
                    val pageView = getPage(pageCore?.pageId ?: -1) ?: return@run
                    // Pops pages one at a time until the source page is the top page again.
                    while (getTopPage() != pageView) {
                        host.navigateBack()
                    }
                }
            }
        }
        closeBtn.setOnClickListener {
            close()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the observer here as well as in release covers a view that is detached without
        // being closed.
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    fun setOnInternalClose(callback: () -> Unit) {
        internalCloseCallback = callback
    }

    fun attachLivePusher(livePusherContext: LivePusherContext) {
        this.livePusherContext = livePusherContext
        // If the source has no pusher or the registry returns no live pusher, nothing is shown and
        // no observer is added, though livePusherContext is already stored.
        livePusherContext.pusher?.let { pusher ->
            LivePusherRegistry.instantiateLivePusher(host)?.let { livePusher ->
                val livePusherParams =
                    gSon.fromJson(gSon.toJson(pusher.livePusherParams), LivePusherParams::class.java)
                val showParams =
                    gSon.fromJson(gSon.toJson(pusher.showNativeViewParams), ShowNativeViewParams::class.java)
                showParams.pipMode = true
                val liveView = livePusher.onCreateLivePusher(context,
                    livePusherParams,
                    showParams,
                    LivePusherCallback())
                pipLivePusherContext = LivePusherContext(
                    host,
                    livePusher,
                    liveView,
                    livePusherContext.pageCore
                )
                pipLivePusherContainer.addView(liveView)
                pipLivePusherContext?.pipAllowed = true
                // The observer is added only once a copy exists, so lifecycle events never act on
                // a missing pusher.
                host.lifecycleRegistry.addObserver(lifecycleObserver)
            }
        }
    }

    fun close() {
        // The explicit this@PipLivePusherView picks this view's release rather than any release on
        // the context receiver, and it runs before the callback and PlayerWindowManager are told.
        livePusherContext?.apply {
            this@PipLivePusherView.release()
            internalCloseCallback?.invoke()
            PlayerWindowManager.liveComponentNotifyEnterOrLeave(host, getNativeViewId(), false)
            PlayerWindowManager.livePusherInPipMode = null
        }
    }

    /**
     * Only the pip copy is stopped and dropped; livePusherContext stays set.
     */
    fun release() {
        pipLivePusherContext?.stopPusher()
        pipLivePusherContainer.removeAllViews()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
        pipLivePusherContext = null
    }

    companion object {
    }

}
