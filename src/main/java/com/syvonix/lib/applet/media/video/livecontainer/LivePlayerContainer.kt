/*
 * Hosts a page's native live-player views inside one frame layout and serves the page's show,
 * update, remove and task calls. Each call parses its JSON with Gson and answers through
 * pageCore.invokeCallback or an ICallback. Players are created and found in LivePlayerRegistry by
 * native view id, and their views are kept in livePlayerViews. Player callbacks return to the page
 * as published events. Page navigation (resumeLivePlayers/pauseLivePlayers) and host lifecycle
 * events drive stop and replay through a per-player autoPlayIfResume flag, while a display
 * listener per player drives picture-in-picture. attachPageCore must run before any call that
 * touches pageCore.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.PageDisplayListener
import com.syvonix.lib.applet.widget.AbstractHostView
import org.json.JSONObject

/**
 * The only constructor takes a Host and passes its activity up, instead of the standard view
 * constructors, so the lint warning is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class LivePlayerContainer(private val host: Host) : AbstractHostView(host.activity) {

    /**
     * Maps each native view id to the view the player created, not to the frames that wrap it.
     * Every lifecycle pass, update, task and removal starts from this map, so a player missing
     * here is invisible to the container even if the registry still holds it.
     */
    val livePlayerViews = mutableMapOf<String, View>()

    private lateinit var pageCore: PageCore
    /**
     * Set by resumeLivePlayers and cleared by pauseLivePlayers. The host lifecycle observer
     * forwards events only while it is true, so an activity pause while this page is covered by
     * another page reaches no player.
     */
    private var resumed: Boolean = false

    /**
     * Sent as the data of the stop and play calls the container makes on its own, in place of the
     * page-supplied data that dispatchEventTask passes.
     */
    private val controlParams = mapOf("CONTROL_TYPE" to "byPageLifecycle")

    /**
     * Reading this before attachPageCore throws, because pageCore is lateinit.
     */
    val pageCoreId: Int
        get() = pageCore.pageCoreId

    /**
     * Per-player boolean written by handleAutoPlay on pause and read by notifyPageResume to decide
     * whether to play again.
     */
    private val autoPlayKey = "autoPlayIfResume"

    /**
     * Registered on the host lifecycle only while the container is attached. It reacts to activity
     * resume and pause with fromBelow false, so the autoPauseIfOpenNative flag applies rather than
     * autoPauseIfNavigate.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onResume() {
            super.onResume()
            if (resumed) {
                notifyPageResume(false)
            }
        }

        override fun onPause() {
            super.onPause()
            // Pause is forwarded only while the page is resumed. Because fromBelow is false,
            // autoPauseIfOpenNative decides what happens here, not autoPauseIfNavigate.
            if (resumed) {
                notifyPagePause(false)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is added on attach and removed on detach, so a detached container gets no
        // host lifecycle events.
        host.lifecycleRegistry.addObserver(lifecycleObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Tears down every owned player: destroys it through the registry and drops its player
        // context.
        livePlayerViews.forEach { (nativeViewId, view) ->
            LivePlayerRegistry.destroyLivePlayer(context, nativeViewId, view)
            LivePlayerRegistry.removePlayerContext(nativeViewId)?.also { playerContext ->
                if (!playerContext.pipActive && playerContext == PlayerWindowManager.livePlayerInPipMode) {
                    playerContext.closePipMode()
                }
            }
        }
        // Cleared after the loop so later lifecycle passes and lookups find no players.
        livePlayerViews.clear()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * Applies new params and style to a player that already exists. It fails the callback when the
     * JSON does not parse, when the id is not in livePlayerViews, or when the registry has no
     * player for it.
     */
    fun updateLivePlayer(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateLivePlayer params=$params callbackId=$callbackId")
        val showNativeViewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(API_UPDATE_LIVE_PLAYER))
            return
        }
        val livePlayerView = livePlayerViews[showNativeViewParams.nativeViewId]
        if (livePlayerView == null) {
            pageCore.invokeCallback(callbackId, apiFailString(API_UPDATE_LIVE_PLAYER))
            return
        }
        val livePlayer = LivePlayerRegistry.getLivePlayer(showNativeViewParams.nativeViewId)
        if (livePlayer == null) {
            pageCore.invokeCallback(callbackId, apiFailString(API_UPDATE_LIVE_PLAYER))
            return
        }
        // Round-trips the untyped params through JSON to obtain a typed LivePlayerParams.
        val livePlayerParams = gSon.fromJson(gSon.toJson(showNativeViewParams.params), LivePlayerParams::class.java)
        livePlayerParams?.also { ps ->
            getParentView(livePlayerView)?.also { parentView ->
                showNativeViewParams.isSameLayer =
                  parentView.getTag(R.id.fin_live_same_layer) as? Boolean ?: false
                updateViewVisibility(parentView, showNativeViewParams.isSameLayer, ps.hide)
            }
        }
        // The player is updated before relocation. livePlayerParams may be null here if the params
        // serialize to JSON null.
        livePlayer.onUpdateLivePlayer(context, livePlayerParams, showNativeViewParams, livePlayerView)

        // Position and size are applied to the tagged content frame, not to the player view.
        updateLivePlayerLocation(showNativeViewParams)
        pageCore.invokeCallback(callbackId, apiOkString(API_UPDATE_LIVE_PLAYER))
    }

    @Suppress("UNUSED_PARAMETER")
    fun attachPageCore(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun resumeLivePlayers() {
        // resumed is set before notifying so that later activity events are forwarded to the
        // players.
        resumed = true
        notifyPageResume(true)
    }

    // Remembers whether the player should play again on resume, then stops it if it is active.
    private fun handleAutoPlay(player: ILivePlayer?, eventHandler: ILivePlayer.EventHandler?) {
        // The flag becomes true when the player is active (state 22 or 27), or when it has
        // autoplay and is in state 24, and false otherwise. Each pause overwrites the earlier
        // decision. Example: autoplay true and state 24 stores true but issues no stop, because
        // the player is not active.
        if (isLivePlayerActive(player)
                || player?.livePlayerParams?.autoplay == true && player?.state == 24) {
            player?.setBooleanValue(autoPlayKey, true)
        } else {
            player?.setBooleanValue(autoPlayKey, false)
        }
        if (isLivePlayerActive(player)) {
            eventHandler?.liveplayerStop(controlParams, EmptyCallback())
        }
    }

    /**
     * True only for a non-null player in state 22 or 27. A null player is never active.
     */
    private fun isLivePlayerActive(player: ILivePlayer?) =
        player != null && player.state == 22
            || player != null && player.state == 27

    fun pauseLivePlayers() {
        // Only on the first pause after a resume, each context gets pipAllowed true when its
        // player is in state 27 and false otherwise. A repeated pause skips this step but still
        // notifies the players.
        if (resumed) {
            this.livePlayerViews.keys.forEach { nativeViewId ->
                val livePlayerContext = LivePlayerRegistry.getPlayerContext(nativeViewId)
                val livePlayer = livePlayerContext?.player
                livePlayerContext?.pipAllowed = livePlayer != null && livePlayer.state == 27
            }
        }
        resumed = false
        notifyPagePause(true)
    }

    /**
     * For every owned player, builds an event handler, reports the resume, and then replays the
     * player. Replay happens when the flag matching the cause is set (autoPauseIfNavigate when
     * fromBelow, autoPauseIfOpenNative otherwise) and the last pause stored autoPlayIfResume true.
     * All calls are null-safe, so an id missing from the registry does nothing.
     */
    private fun notifyPageResume(fromBelow: Boolean) {
        livePlayerViews.forEach { (nativeViewId, livePlayerView) ->
            val livePlayer = LivePlayerRegistry.getLivePlayer(nativeViewId)

            val eventHandler = livePlayer?.onCreateEventHandler(context, nativeViewId, livePlayerView)

            val livePlayerParams = livePlayer?.livePlayerParams
            livePlayer?.onPageResume(fromBelow)

            if (fromBelow) {
                if (livePlayerParams?.autoPauseIfNavigate.isTrue() && livePlayer != null && livePlayer.getBooleanValue(autoPlayKey) && eventHandler != null) {
                    eventHandler.livePlayerPlay(controlParams, EmptyCallback())
                }
            } else {
                if (livePlayerParams?.autoPauseIfOpenNative.isTrue() && livePlayer != null && livePlayer.getBooleanValue(autoPlayKey) && eventHandler != null) {
                    eventHandler.livePlayerPlay(controlParams, EmptyCallback())
                }
            }
        }
    }

    /**
     * Mirror of notifyPageResume. Each player is told about the pause, and handleAutoPlay runs
     * only when the flag for this cause is set. Players without the flag keep playing and keep
     * their previous autoPlayIfResume value.
     */
    private fun notifyPagePause(toBelow: Boolean) {
        livePlayerViews.forEach { (nativeViewId, livePlayerView) ->
            val livePlayer = LivePlayerRegistry.getLivePlayer(nativeViewId)

            val eventHandler = livePlayer?.onCreateEventHandler(context, nativeViewId, livePlayerView)

            val livePlayerParams = livePlayer?.livePlayerParams
            livePlayer?.onPagePause(toBelow)

            if (toBelow) {
                if (livePlayerParams?.autoPauseIfNavigate.isTrue()) {
                    handleAutoPlay(livePlayer, eventHandler)
                }
            } else {
                if (livePlayerParams?.autoPauseIfOpenNative.isTrue()) {
                    handleAutoPlay(livePlayer, eventHandler)
                }
            }
        }
    }

    /**
     * For an owned player view this is the black wrapper from wrapInLayout, which carries the
     * same-layer tag and whose visibility is toggled. It returns null when the parent is not a
     * View.
     */
    private fun getParentView(view: View): View? {
        return view.parent as? View
    }

    /**
     * A parse failure fails at once. Otherwise the result comes from addLivePlayer, which also
     * reports success, without changes, for an id that is already shown.
     */
    fun showLivePlayer(params: String?, callbackId: String?) {
        FLog.d(TAG, "showLivePlayer params=$params callbackId=$callbackId")
        val showNativeViewParams: ShowNativeViewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(API_SHOW_LIVE_PLAYER))
            return
        }

        addLivePlayer(showNativeViewParams) { success ->
            if (success) {
                pageCore.invokeCallback(callbackId, apiOkString(API_SHOW_LIVE_PLAYER))
            } else {
                pageCore.invokeCallback(callbackId, apiFailString(API_SHOW_LIVE_PLAYER))
            }
        }
    }

    /**
     * Every player event goes out under the one name custom_event_onLivePlayerTask, and its
     * eventName field tells the kinds apart.
     */
    fun dispatchLiveEvent(eventName: String, nativeViewId: String, detail: Map<String, Any?>) {
        val nativeViewEvent = NativeViewEvent(eventName, nativeViewId, detail)
        pageCore.publishEvent(CUSTOM_EVENT_ON_LIVE_PLAYER_TASK, gSon.toJson(nativeViewEvent))
    }

    /**
     * Captures nativeViewId so each player's events are published with its own id.
     * Picture-in-picture enter and leave are not forwarded to the page.
     */
    private fun createPlayerCallback(nativeViewId: String): ILivePlayer.Callback {
        return object : ILivePlayer.Callback {

            override fun onEnterPictureInPicture() {
            }

            override fun onLeavePictureInPicture() {
            }

            override fun onNetStatus(params: Map<String, Any?>) {
                dispatchLiveEvent(LIVE_PLAYER_NETSTATUS, nativeViewId, params)
            }

            override fun onStateChange(params: Map<String, Any?>) {
                // A state change whose code is 2001 closes all picture-in-picture windows for the
                // host before the event is published.
                if (params.containsKey("code") && params["code"] == 2001) {
                    PlayerWindowManager.closeAllPipMode(host)
                }
                dispatchLiveEvent(LIVE_PLAYER_STATECHANGE, nativeViewId, params)
            }

            override fun onFullScreenChange(params: Map<String, Any?>) {
                dispatchLiveEvent(LIVE_PLAYER_FULLSCREENCHANGE, nativeViewId, params)
            }

            override fun onAudioVolumeNotify(params: Map<String, Any?>) {
                dispatchLiveEvent(LIVE_PLAYER_AUDIOVOLUMENOTIFY, nativeViewId, params)
            }

            override fun onObjectFit(params: Map<String, Any?>) {
                dispatchLiveEvent(LIVE_PLAYER_OBJECTFIT, nativeViewId, params)
            }
        }
    }

    private fun addLivePlayer(params: ShowNativeViewParams, callback: (Boolean) -> Unit) {
        // A duplicate id reports success and creates nothing, and a registry failure reports
        // false. Otherwise the hierarchy built is: container, then content frame (tagged with the
        // id, sized and placed by style), then black wrapper (same-layer tag and visibility), then
        // the centred player view.
        if (livePlayerViews.containsKey(params.nativeViewId)) {
            callback.invoke(true)
            return
        }
        context ?: return
        val livePlayer =
            LivePlayerRegistry.createLivePlayer(pageCore.host, params.nativeViewId)
        if (livePlayer == null) {
            callback.invoke(false)
            return
        }
        val livePlayerParams: LivePlayerParams = gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java)
        val livePlayerView =
            livePlayer.onCreateLivePlayer(
                context,
                livePlayerParams,
                params,
                createPlayerCallback(params.nativeViewId)
            )
        val styleWrapper = params.style
        FLog.d(TAG, "addLivePlayer style=$styleWrapper")
        // Width, height and the left and top margins come from the style in dp, converted with
        // dp2px, and missing values fall back through orZero.
        val layoutParams = FrameLayout.LayoutParams(
            styleWrapper?.width?.dp2px(context).orZero(),
            styleWrapper?.height?.dp2px(context).orZero()
        )

        layoutParams.leftMargin = styleWrapper?.left?.dp2px(context).orZero()

        layoutParams.topMargin = styleWrapper?.top?.dp2px(context).orZero()

        val parentView = wrapInLayout(livePlayerView)
        parentView.setTag(R.id.fin_live_same_layer, params.isSameLayer)
        updateViewVisibility(parentView, params.isSameLayer, livePlayerParams.hide)
        val contentView = FrameLayout(context)
        // The tag lets updateLivePlayerLocation and removeLivePlayer find this frame with
        // findViewWithTag.
        contentView.tag = params.nativeViewId
        contentView.addView(
            parentView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        addView(contentView, layoutParams)
        // Stores the player's own view, so destroy and event-handler calls receive the view the
        // player created.
        livePlayerViews[params.nativeViewId] = livePlayerView
        // The callback fires before attachLivePlayer runs, so the page hears success before the
        // player context and its picture-in-picture listener exist.
        callback.invoke(true)
        attachLivePlayer(livePlayer, livePlayerView)
    }

    private fun wrapInLayout(livePlayerView: View): FrameLayout {
        val frameLayout = FrameLayout(context)
        // The black background shows wherever the centred player view does not fill the frame.
        frameLayout.setBackgroundColor(Color.BLACK)
        val layoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        layoutParams.gravity = Gravity.CENTER
        frameLayout.addView(
            livePlayerView,
            layoutParams
        )
        return frameLayout
    }

    /**
     * hide true always wins. Otherwise same-layer players are invisible and the rest are visible.
     * Example: hide null with isSameLayer true gives INVISIBLE, which still keeps the frame's
     * layout space.
     */
    private fun updateViewVisibility(parentView: View, isSameLayer: Boolean, hide: Boolean?) {
        FLog.d(TAG, "updateLivePlayerView isSameLayer=$isSameLayer  hide=$hide")
        if (hide == true) {
            parentView.visibility = INVISIBLE
        } else {
            if (isSameLayer) {
                parentView.visibility = INVISIBLE
            } else {
                parentView.visibility = VISIBLE
            }
        }
    }

    /**
     * Only a non-null style changes anything. Each field missing from it is replaced through
     * orZero rather than keeping its earlier value, and the content frame is then laid out again.
     */
    private fun updateLivePlayerLocation(params: ShowNativeViewParams) {
        val styleWrapper = params.style
        FLog.d(TAG, "updateLivePlayerLocation style=$styleWrapper")
        if (styleWrapper != null) {
            val view = findViewWithTag<View?>(params.nativeViewId)
            val layoutParams = view?.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.also {
                it.width = styleWrapper.width?.dp2px(context).orZero()
                it.height = styleWrapper.height?.dp2px(context).orZero()
                it.leftMargin = styleWrapper.left?.dp2px(context).orZero()
                it.topMargin = styleWrapper.top?.dp2px(context).orZero()
            }
            view?.requestLayout()
        }
    }

    fun removeLivePlayer(params: String?, callbackId: String?) {
        FLog.d(TAG, "removeLivePlayer params=$params callbackId=$callbackId")
        // With null params it fails the callback and returns from the function.
        params ?: pageCore.invokeCallback(callbackId, apiFailString(API_REMOVE_LIVE_PLAYER)).let {
            return
        }
        val id = JSONObject(params).optString("nativeViewId")
        val livePlayerView = livePlayerViews[id]
        if (livePlayerView == null) {
            pageCore.invokeCallback(callbackId, apiFailString(API_REMOVE_LIVE_PLAYER))
            return
        }
        // The player is destroyed first, then its content frame is removed by tag, then its map
        // entry, so later updates and tasks for this id fail.
        LivePlayerRegistry.destroyLivePlayer(context, id, livePlayerView)
        removeView(findViewWithTag<View?>(id))
        livePlayerViews.remove(id)
        pageCore.invokeCallback(callbackId, apiOkString(API_REMOVE_LIVE_PLAYER))
    }

    /**
     * Runs a page-requested action on one player. It fails with an empty JSON object when parsing
     * fails or when either the registry or livePlayerViews lacks the id. Results come back through
     * JsonCallbackAdapter.
     */
    fun invokeLivePlayerTask(params: String, callback: ICallback) {
        FLog.d(TAG, "invokeLivePlayerTask $params")
        val invokeNativeViewTaskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail(JSONObject())
            return
        }
        val livePlayer = LivePlayerRegistry.getLivePlayer(invokeNativeViewTaskParams.nativeViewId)
        if (livePlayer != null) {
            val livePlayerView = livePlayerViews[invokeNativeViewTaskParams.nativeViewId]
            if (livePlayerView != null) {
                val eventHandler =
                    livePlayer.onCreateEventHandler(context, invokeNativeViewTaskParams.nativeViewId, livePlayerView)
                dispatchEventTask(eventHandler, invokeNativeViewTaskParams, JsonCallbackAdapter(callback))
                return
            }
        }
        callback.onFail(JSONObject())
    }

    private fun dispatchEventTask(
            eventHandler: ILivePlayer.EventHandler,
            params: InvokeNativeViewTaskParams,
            callback: INativeView.ICallback
    ) {
        // An event name that matches no branch runs nothing, and the callback is never invoked.
        when (params.eventName) {
            LIVE_PLAYER_PLAY -> {
                eventHandler.livePlayerPlay(params.data, callback)
            }
            LIVE_PLAYER_PAUSE -> {
                eventHandler.liveplayerPause(params.data, callback)
            }
            LIVE_PLAYER_STOP -> {
                eventHandler.liveplayerStop(params.data, callback)
            }
            LIVE_PLAYER_MUTE -> {
                eventHandler.livePlayerMute(params.data, callback)
            }
            LIVE_PLAYER_REQUEST_FULL_SCREEN -> {
                eventHandler.liveplayerRequestFullScreen(params.data, callback)
            }
            LIVE_PLAYER_EXIT_FULL_SCREEN -> {
                eventHandler.livePlayerExitFullScreen(params.data, callback)
            }
            LIVE_PLAYER_SNAPSHOT -> {
                eventHandler.liveplayerSnapshot(params.data, callback)
            }
            LIVE_PLAYER_RESUME -> {
                eventHandler.liveplayerResume(params.data, callback)
            }
            LIVE_PLAYER_EXIT_PIP -> {
                eventHandler.livePlayerExitPictureInPicture(params.data, callback)
            }
        }
    }

    private fun attachLivePlayer(livePlayer: ILivePlayer, livePlayerView: View) {
        // Creates the player's context. If its cache key is non-empty and equals the key of the
        // player currently active in picture-in-picture, that window is stopped with this context.
        // A picture-in-picture listener is then registered either way.
        val livePlayerContext =
            LivePlayerRegistry.createLivePlayerContext(host, livePlayer, livePlayerView, pageCore)
        livePlayerContext?.run {
            initCacheKey()
            if (getKey().isNotEmpty()) {
                if (PlayerWindowManager.livePlayerInPipMode?.pipActive == true) {
                    if (PlayerWindowManager.livePlayerInPipMode?.getKey() == getKey()) {
                        stopPipMode(this)
                    }
                }
            }
            setPictureInPLaunchListener(this)
        }
    }

    private fun setPictureInPLaunchListener(livePlayerContext: LivePlayerContext) {
        // Adds one listener per attached player to the page. Nothing in this container removes it.
        pageCore.addPageDisplayListener(PipWindowListener(livePlayerContext))
    }

    /**
     * Converts the map results of player handlers into JSONObject for the page-facing ICallback.
     */
    class JsonCallbackAdapter(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any?>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any?>) {
            callback.onFail(JSONObject(data))
        }
    }

    companion object {
        /**
         * The API_ names label callback results, the lower-case live_player_ names are published
         * event names, and the camel-case names are the task names matched in dispatchEventTask.
         */
        private const val TAG = "LivePlayerContainer"

        private const val API_SHOW_LIVE_PLAYER = "showLivePlayer"
        private const val API_UPDATE_LIVE_PLAYER = "updateLivePlayer"
        private const val API_REMOVE_LIVE_PLAYER = "removeLivePlayer"

        private const val CUSTOM_EVENT_ON_LIVE_PLAYER_TASK = "custom_event_onLivePlayerTask"

        private const val LIVE_PLAYER_NETSTATUS = "live_player_netstatus"
        private const val LIVE_PLAYER_STATECHANGE = "live_player_statechange"
        private const val LIVE_PLAYER_FULLSCREENCHANGE = "live_player_fullscreenchange"
        private const val LIVE_PLAYER_AUDIOVOLUMENOTIFY = "live_player_audiovolumenotify"
        private const val LIVE_PLAYER_OBJECTFIT = "live_player_objectfit"

        private const val LIVE_PLAYER_PLAY = "livePlayerPlay"
        private const val LIVE_PLAYER_PAUSE = "liveplayerPause"
        private const val LIVE_PLAYER_STOP = "liveplayerStop"
        private const val LIVE_PLAYER_MUTE = "livePlayerMute"
        private const val LIVE_PLAYER_REQUEST_FULL_SCREEN = "liveplayerRequestFullScreen"
        private const val LIVE_PLAYER_EXIT_FULL_SCREEN = "livePlayerExitFullScreen"
        private const val LIVE_PLAYER_SNAPSHOT = "liveplayerSnapshot"
        private const val LIVE_PLAYER_RESUME = "liveplayerResume"
        private const val LIVE_PLAYER_EXIT_PIP = "livePlayerExitPictureInPicture"
    }

    /**
     * Follows page display changes for one player. Showing the page stops picture-in-picture if
     * this player holds it, a push enters it when isPushMode is set, and a pop only marks it
     * active when isPopMode is set.
     */
    class PipWindowListener(private val livePlayerContext: LivePlayerContext) :
            com.syvonix.lib.applet.pageview.PageDisplayListener {

        override fun onShow(openType: String) {
            FLog.d("$TAG-PIP", "onShow : $openType")
            if (PlayerWindowManager.livePlayerInPipMode == livePlayerContext) {
                livePlayerContext.stopPipMode()
            }
        }

        override fun onPush() {
            super.onPush()
            FLog.d("$TAG-PIP", "onPush")
            if (livePlayerContext.getParams()?.isPushMode == true) {
                // enterPipMode is called with false here.
                livePlayerContext.enterPipMode(false)
            }
        }

        override fun onPop() {
            super.onPop()
            FLog.d("$TAG-PIP", "onPop")
            if (livePlayerContext.getParams()?.isPopMode == true) {
                // Pop sets pipActive without entering picture-in-picture itself.
                // onDetachedFromWindow then leaves this player's window open rather than closing
                // it.
                livePlayerContext.pipActive = true
            }
        }
    }

}
