/*
 * Shows the host's live pusher as a native view and forwards everything to it. Each pusher event
 * is sent on the view's event channel under a "live_pusher_" name, and each page task goes to an
 * event handler the pusher makes for that view. The page's untyped parameters are converted to
 * LivePusherParams before each create or update. Every method works on one lazily fetched pusher.
 * When there is none, creation returns an empty view, and updates, destruction and tasks do
 * nothing.
 */
package com.syvonix.lib.applet.pageview.components.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherRegistry
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The "live-pusher" native view: the host's live pusher (the class it names for "live-pusher"),
 * with its events sent through the view's channel and the page's tasks run by its event handler.
 */
class LivePusherView(private val host: Host) : INativeView {

    /**
     * Fetched from the registry on first use and then kept for this view's life. The value may be
     * null, so every caller checks it.
     */
    private val livePusher: ILivePusher? by lazy { LivePusherRegistry.instantiateLivePusher(host) }

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // Without a pusher, the page still gets a plain empty view to place.
        val pusher = livePusher ?: return View(context)
        // Each pusher event maps to one channel event name. Events without data are sent with an
        // empty map, so the page always receives a map.
        val callback = object : ILivePusher.Callback {
            override fun onStateChange(params: Map<String, Any>) = eventChannel.send("live_pusher_statechange", params)

            override fun onAudioVolumeNotify(params: Map<String, Any>) =
                eventChannel.send("live_pusher_audiovolumenotify", params)

            override fun onBgmStart() = eventChannel.send("live_pusher_bgmstart", emptyMap())

            override fun onBgmProgress(params: Map<String, Any>) = eventChannel.send("live_pusher_bgmprogress", params)

            override fun onBgmComplete() = eventChannel.send("live_pusher_bgmcomplete", emptyMap())

            override fun onError(params: Map<String, Any>) = eventChannel.send("live_pusher_error", params)

            override fun onNetStatus(params: Map<String, Any>) = eventChannel.send("live_pusher_netstatus", params)
        }
        return pusher.onCreateLivePusher(context, pusherParams(params), params, callback)
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePusher?.onUpdateLivePusher(context, pusherParams(params), params, view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {
        // A new handler is made for each task call. When there is no pusher or no handler, the
        // method returns without calling callback.
        val handler = livePusher?.onCreateEventHandler(context, params.nativeViewId, view) ?: return
        invokeTask(ILivePusher.EventHandler::class.java, handler, params, callback)
    }

    /**
     * Serialising the map to JSON and parsing it back turns the untyped keys into LivePusherParams
     * fields. Null params give null.
     */
    private fun pusherParams(params: ShowNativeViewParams): LivePusherParams? =
        params.params?.let { gSon.fromJson(gSon.toJson(it), LivePusherParams::class.java) }
}
