/*
 * Adapts the page's "live-player" native view to whatever ILivePlayer the registry builds for the
 * host. One player, created lazily on first use, serves every create, update, destroy and task
 * call of this instance. Player callbacks reach the page as live_player_ events through the
 * channel given at creation. Page tasks reach the player's event handler through invokeTask, which
 * picks a handler method by the task's name using reflection. When the registry yields no player,
 * views are blank and all other calls do nothing.
 */
package com.syvonix.lib.applet.pageview.components.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.LivePlayerRegistry
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The "live-player" native view: the host's live player (the class it names for "live-player"),
 * with its events sent through the view's channel and the page's tasks run by its event handler.
 */
class LivePlayerView(private val host: Host) : INativeView {

    /**
     * Resolved only once; a null result is cached as well, so the registry is not asked again by
     * this instance.
     */
    private val livePlayer: ILivePlayer? by lazy { LivePlayerRegistry.instantiateLivePlayer(host) }

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        val player = livePlayer ?: return View(context)
        val callback = object : ILivePlayer.Callback {
            // Picture-in-picture changes are not forwarded to the page.
            override fun onEnterPictureInPicture() {
            }

            override fun onLeavePictureInPicture() {
            }

            override fun onNetStatus(params: Map<String, Any>) = eventChannel.send("live_player_netstatus", params)

            override fun onStateChange(params: Map<String, Any>) = eventChannel.send("live_player_statechange", params)

            override fun onFullScreenChange(params: Map<String, Any>) =
                eventChannel.send("live_player_fullscreenchange", params)

            override fun onAudioVolumeNotify(params: Map<String, Any>) =
                eventChannel.send("live_player_audiovolumenotify", params)

            override fun onObjectFit(params: Map<String, Any>) = eventChannel.send("live_player_objectfit", params)
        }
        // Null view params pass through as null LivePlayerParams, and the raw params go along too.
        return player.onCreateLivePlayer(context, playerParams(params), params, callback)
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePlayer?.onUpdateLivePlayer(context, playerParams(params), params, view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {
        // With no player the task returns without calling the callback, so the page gets neither
        // success nor failure.
        val handler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, view) ?: return
        invokeTask(ILivePlayer.EventHandler::class.java, handler, params, callback)
    }

    private fun playerParams(params: ShowNativeViewParams): LivePlayerParams? =
        params.params?.let { gSon.fromJson(gSon.toJson(it), LivePlayerParams::class.java) }
}

/**
 * Runs the event handler's method named by the task (every handler method is named after its
 * task and takes the data and the callback); other names are ignored.
 */
internal fun <T> invokeTask(type: Class<T>, handler: T, params: InvokeNativeViewTaskParams, callback: INativeView.ICallback) {
    val method = try {
        // Only a public method whose parameters are exactly (Map, ICallback) matches; any other
        // name ends the task silently without calling the callback.
        type.getMethod(params.eventName, Map::class.java, INativeView.ICallback::class.java)
    } catch (e: NoSuchMethodException) {
        return
    }
    // The task's data is passed as the map argument, and the handler reports its result through
    // the same callback.
    method.invoke(handler, params.data, callback)
}
