/*
 * Hosts live-pusher native views over a page and connects the page's show, update, remove and task
 * requests to ILivePusher instances held in LivePusherRegistry, keyed by nativeViewId.
 * showLivePusher parses the request, and addPusher creates the pusher, wraps its view in a tagged
 * FrameLayout, records it in livePusherViews and binds a LivePusherContext whose PipStateListener
 * follows page display changes. Later requests look up both the view and the pusher again by
 * nativeViewId. pause/resume and the host lifecycle observer stop and restart every pusher, and
 * the active flag decides whether host events are acted on. bindPageCore must run before any call
 * that reads pageCore, and detaching from the window destroys all pushers and unregisters the
 * observer.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.PageDisplayListener
import com.syvonix.lib.applet.embedded.EmbeddedWidgetManager
import com.syvonix.lib.applet.widget.AbstractHostView
import org.json.JSONObject

/**
 * The lint suppression covers the missing inflation constructors: the only constructor takes a
 * Host, and host.activity becomes the view's context.
 */
@SuppressLint("ViewConstructor")
internal class LivePusherContainer(
    private val host: Host
) : AbstractHostView(host.activity) {

    /**
     * Maps nativeViewId to the inner pusher view, not to its wrapping FrameLayout. showLivePusher
     * refuses to add when the map is non-empty, so it holds at most one entry when filled through
     * that path.
     */
    val livePusherViews = mutableMapOf<String, View>()
    /**
     * Reads the lateinit pageCore, so it throws UninitializedPropertyAccessException if read
     * before bindPageCore.
     */
    val pageCoreId: Int
        get() = pageCore.pageCoreId
    private lateinit var pageCore: PageCore
    /**
     * Set by resume() and cleared by pause(). It starts false, so host pause/resume events are
     * ignored until the first resume(), and a hidden page is not restarted by a host resume.
     */
    private var active = false

    /**
     * Sent as the data of the start/stop calls this container issues itself. Calls routed through
     * invokePusherTask pass the page's own data instead.
     */
    private val controlParams = mapOf(CONTROL_TYPE to CONTROL_TYPE_VALUE_BY_PAGE_LIFECYCLE)

    /**
     * Added to the host lifecycle in onAttachedToWindow and removed in onDetachedFromWindow, so it
     * only fires while this view is attached.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            super.onPause()

            // Runs only while active, like onResume. false marks a host pause, as opposed to
            // pause() hiding the page.
            if (active) {
                pausePushers(false)
            }
        }

        override fun onResume() {
            super.onResume()
            if (active) {
                resumePushers(false)
            }
        }
    }

    /**
     * Must be called before showLivePusher, updateLivePusher, removeLivePusher, dispatchEvent or
     * pageCoreId, all of which read the lateinit pageCore.
     */
    fun bindPageCore(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    /**
     * 挂起
     * 1. 进行小窗设置
     * 2. 暂停所有推流
     */
    fun pause() {
        // Runs only on the first pause after a resume. It sets pipAllowed on each pusher's context
        // to whether the pusher's state is 37 at that moment, and a null pusher gives false.
        if (active) {
            livePusherViews.forEach { (nativeViewId, _) ->
                val pipMgr = LivePusherRegistry.getPusherContext(nativeViewId)
                pipMgr?.run {
                    pipAllowed = pusher?.state == 37
                }
            }
        }


        // The flag is cleared before the stop calls, so lifecycle callbacks that arrive while the
        // page is paused are ignored.
        active = false
        pausePushers(true)

    }

    /**
     * 恢复所有推流
     */
    fun resume() {
        // The flag is set first so the lifecycle observer acts again once the pushers have been
        // restarted.
        active = true
        resumePushers(true)
    }

    /**
     * 页面进入后台
     * 或页面被挂起 (Boolean)
     */
    private fun pausePushers(pageHidden: Boolean) {
        // Ids that have no pusher in the registry are skipped. For the rest, each pusher is told
        // of the pause before handlePusherStop records the auto-push flag and stops it.
        livePusherViews.forEach { (nativeViewId, view) ->

            LivePusherRegistry.getLivePusher(nativeViewId)?.run {
                // A new handler is requested on every pass. If it is null, handlePusherStop still
                // stores the flag but issues no stop call.
                val eventHandler = onCreateEventHandler(context, nativeViewId, view)
                onPagePause(pageHidden)
                handlePusherStop(this, eventHandler)
            }

        }
    }

    /**
     * Mirrors pausePushers. The preview restarts whenever a handler exists, but pushing restarts
     * only if handlePusherStop stored AUTO_PUSH_KEY as true and the pusher's state is now 34.
     */
    private fun resumePushers(pageVisible: Boolean) {
        livePusherViews.forEach { (nativeViewId, view) ->
            LivePusherRegistry.getLivePusher(nativeViewId)?.run {
                val eventHandler = onCreateEventHandler(context, nativeViewId, view)
                onPageResume(pageVisible)
                eventHandler?.livePusherStartPreview(controlParams, EmptyCallback())

                val bool = (getBooleanValue(AUTO_PUSH_KEY) && state == 34) && eventHandler != null
                if (bool) {
                    eventHandler?.livePusherStart(controlParams, EmptyCallback())
                }
            }
        }
    }


    /**
     * Stores in AUTO_PUSH_KEY whether resumePushers should start pushing again. Example: state 32
     * gives true and livePusherStop; state 34 with autopush true gives true but only
     * livePusherStopPreview; state 34 without autopush gives false and livePusherStopPreview.
     */
    private fun handlePusherStop(pusher: ILivePusher?, eventHandler: ILivePusher.EventHandler?) {
        val active = isPusherActive(pusher)
        if (active || (pusher?.livePusherParams?.autopush == true && pusher?.state == 34)) {
            pusher?.setBooleanValue(AUTO_PUSH_KEY, true)
        } else {
            pusher?.setBooleanValue(AUTO_PUSH_KEY, false)
        }

        if (isPusherActive(pusher)) {
            eventHandler?.livePusherStop(controlParams, EmptyCallback())
        } else {
            eventHandler?.livePusherStopPreview(controlParams, EmptyCallback())
        }
    }

    /**
     * Only states 32 and 37 count as pushing. A null pusher yields false.
     */
    private fun isPusherActive(pusher: ILivePusher?): Boolean {
        return pusher?.state == 32 || pusher?.state == 37
    }

    /**
     * A JSON parse failure reports a fail through callbackId. On success the result is sent only
     * when addPusher calls back, which can be well after this method returns.
     */
    fun showLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "showLivePusher params=$params callbackId=$callbackId")
        val showParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showLivePusher"))
            return
        }

        // Any existing entry causes a rejection, even one with a different nativeViewId.
        if (livePusherViews.isNotEmpty()) {
            rejectDuplicatePusher(showParams, callbackId)
            FLog.d(TAG, "showLivePusher one more apiFailString")
            return
        }
        // The callback may run synchronously with false, or later with true once the pusher
        // reports that permission is complete.
        addPusher(showParams) { isPusherViewComplete ->
            FLog.d(TAG, "onPusherViewComplete  isPusherViewComplete=$isPusherViewComplete")
            reportShowResult(showParams, callbackId, isPusherViewComplete)
        }
    }

    /**
     * Reports the rejection twice: a live_pusher_error event for the page's listeners, and the
     * fail result to the caller. Both carry errno 1107001.
     */
    private fun rejectDuplicatePusher(showParams: ShowNativeViewParams, callbackId: String?) {
        // 抛出error事件 返回showLivePusherFail
        val errorMap = mutableMapOf<String, Any>().apply {
            put("errMsg", "can insert only one pusher")
            put("errno", 1107001)
        }
        dispatchEvent("live_pusher_error", showParams.nativeViewId, errorMap)

        val result = JSONObject().apply {
            put("errMsg", "showLivePusher:fail can insert only one pusher")
            put("errno", 1107001)
        }.toString()
        if (showParams.isSameLayer) {
            pageCore.sendEvent(
                EmbeddedWidgetManager.widgetReadyEventName(showParams.nativeViewId),
                result
            )
        } else {
            pageCore.invokeCallback(callbackId, result)
        }
    }

    /**
     * Same-layer views receive the result as the widget-ready event named after their
     * nativeViewId, and callbackId is then ignored. Other views receive it through callbackId.
     */
    private fun reportShowResult(
        showParams: ShowNativeViewParams,
        callbackId: String?,
        isSuccess: Boolean
    ) {
        FLog.d(TAG, "showLivePusher  isSuccess=$isSuccess isSameLayer=${showParams.isSameLayer}")
        if (showParams.isSameLayer) {
            if (isSuccess) {
                pageCore.sendEvent(
                    EmbeddedWidgetManager.widgetReadyEventName(
                        showParams.nativeViewId
                    ), apiOkString("showLivePusher")
                )
            } else {
                pageCore.sendEvent(
                    EmbeddedWidgetManager.widgetReadyEventName(
                        showParams.nativeViewId
                    ), apiFailString("showLivePusher")
                )
            }
        } else {
            if (isSuccess) {
                pageCore.invokeCallback(callbackId, apiOkString("showLivePusher"))
            } else {
                pageCore.invokeCallback(
                    callbackId,
                    apiFailString("showLivePusher")
                )
            }
        }
    }

    /**
     * Null params, or a nativeViewId not in the map, report a fail. optString yields an empty id
     * when the key is missing, and that id then misses the map.
     */
    fun removeLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "removeLivePusher params=$params callbackId=$callbackId")
        if (params == null) {
            pageCore.invokeCallback(callbackId, apiFailString("removeLivePusher"))
            return
        }

        val nativeViewId = JSONObject(params).optString("nativeViewId")
        val view = livePusherViews[nativeViewId]
        if (view == null) {
            pageCore.invokeCallback(callbackId, apiFailString("removeLivePusher"))
            return
        }

        // Order matters: the registry pusher is destroyed first, then the wrapper found by its
        // nativeViewId tag is removed, and only then the map entry.
        LivePusherRegistry.destroyLivePusher(context, nativeViewId, view)

        removeView(findViewWithTag<View>(nativeViewId))
        livePusherViews.remove(nativeViewId)

        pageCore.invokeCallback(callbackId, apiOkString("removeLivePusher"))
    }


    /**
     * Every pusher event goes to the page under the single name custom_event_onLivePusherTask. The
     * page tells events apart by the eventName and nativeViewId fields of the serialized
     * NativeViewEvent.
     */
    fun dispatchEvent(
        eventName: String,
        nativeViewId: String,
        detail: Map<String, Any>
    ) {
        val event = NativeViewEvent(
            eventName = eventName,
            nativeViewId = nativeViewId,
            detail = detail
        )

        pageCore.sendEvent(
            "custom_event_onLivePusherTask",
            gSon.toJson(event)
        )
    }

    /**
     * Lets page show, push and pop drive the context's picture-in-picture state through
     * PipStateListener.
     */
    private fun setPictureInPLaunchListener(pusherContext: LivePusherContext) {
        pageCore.addPageDisplayListener(PipStateListener(pusherContext))
    }

    /**
     * Turns pusher callbacks into page events for one nativeViewId. The onComplete lambda runs
     * only for the state change that carries onPusherPermissionComplete.
     */
    private fun createPusherCallback(nativeViewId: String, onComplete: (Map<String, Any>) -> Unit): ILivePusher.Callback {
        return object : ILivePusher.Callback {
            override fun onStateChange(params: Map<String, Any>) {
                // A state change with code 1001 closes every picture-in-picture window of the
                // host, and the event is still handled below.
                if (params.containsKey("code") && params["code"] == 1001) {
                    PlayerWindowManager.closeAllPipMode(host)
                }
                // The permission-complete state change goes to onComplete instead of being
                // forwarded as live_pusher_statechange.
                if (params.containsKey("onPusherPermissionComplete")) {
                    FLog.d(TAG, "onPusherPermissionComplete")
                    onComplete(params)
                } else {
                    dispatchEvent("live_pusher_statechange", nativeViewId, params)
                }
            }

            override fun onAudioVolumeNotify(params: Map<String, Any>) {
                dispatchEvent("live_pusher_audiovolumenotify", nativeViewId, params)
            }

            override fun onBgmComplete() {
                dispatchEvent("live_pusher_bgmcomplete", nativeViewId, emptyMap())
            }

            override fun onBgmProgress(params: Map<String, Any>) {
                dispatchEvent("live_pusher_bgmprogress", nativeViewId, params)
            }

            override fun onBgmStart() {
                dispatchEvent("live_pusher_bgmstart", nativeViewId, emptyMap())
            }

            override fun onError(params: Map<String, Any>) {
                dispatchEvent("live_pusher_error", nativeViewId, params)
            }

            override fun onNetStatus(params: Map<String, Any>) {
                dispatchEvent("live_pusher_netstatus", nativeViewId, params)
            }
        }
    }

    /**
     * Reports false right away if there is no context or the registry returns no pusher. It
     * reports true right away only for an id that is already present. Otherwise true arrives after
     * the permission-complete callback plus a 200 ms delay.
     */
    private fun addPusher(showParams: ShowNativeViewParams, onAdded: (Boolean) -> Unit) {
        if (livePusherViews.containsKey(showParams.nativeViewId)) {
            onAdded(true)
            return
        }

        if (this.context == null) {
            onAdded(false)
            return
        }

        // The JSON round trip converts the loosely typed show params into LivePusherParams.
        val params = gSon.fromJson(gSon.toJson(showParams.params),
            LivePusherParams::class.java)
        val cacheKey = LivePusherContext.computeKey(pageCore, params?.url)

        // An empty cache key never matches. Otherwise pipMode is true when the pusher currently in
        // picture-in-picture has the same key, meaning the same page and url.
        val pipMode = if (cacheKey.isNotEmpty()) {
            PlayerWindowManager.livePusherInPipMode?.getKey() == cacheKey
        } else {
            false
        }

        // Closed only after pipMode is computed, so the check above sees the window state from
        // before this call.
        PlayerWindowManager.closeLivePusherPipMode(host)

        val pusher =
            LivePusherRegistry.createLivePusher(pageCore.host, showParams.nativeViewId)

        if (pusher != null) {

            val pusherView = pusher.onCreateLivePusher(this.context, params, showParams, createPusherCallback(showParams.nativeViewId) {
                // Posted on this view 200 ms later, so showLivePusher's result follows the
                // permission step instead of arriving inside the callback.
                postDelayed({
                    onAdded(true)
                }, 200)
            })

            // livepusher宽高设置
            val style = showParams.style
            FLog.d(TAG, "addLivePusher style=$style")
            // Style values are converted to pixels with DimensionUtils.toPx, and missing ones
            // become 0 through orZero. A style without width and height gives a 0×0 wrapper.
            val width = DimensionUtils.orZero(style?.width?.let { DimensionUtils.toPx(it, this.context) }).toInt()
            val height = DimensionUtils.orZero(style?.height?.let { DimensionUtils.toPx(it, this.context) }).toInt()
            val layoutParams = FrameLayout.LayoutParams(
                width,
                height
            ).apply {
                // left and top become margins of the wrapper inside this FrameLayout, placing it
                // relative to the container's top-left corner.
                leftMargin = DimensionUtils.orZero(style?.left?.let { DimensionUtils.toPx(it, context) }).toInt()
                topMargin = DimensionUtils.orZero(style?.top?.let { DimensionUtils.toPx(it, context) }).toInt()
            }


            // The same-layer flag is kept on the view so updateLivePusher can restore it, because
            // it overrides the flag sent with each update.
            pusherView.setTag(R.id.fin_live_same_layer, showParams.isSameLayer)
            updatePusherVisibility(pusherView, showParams.isSameLayer, params.hide)


            // The wrapper carries nativeViewId as its tag and holds the position and size.
            // removeLivePusher and updatePusherLocation find it by that tag, while the pusher view
            // fills it.
            FrameLayout(context).apply {
                tag = showParams.nativeViewId
                addView(pusherView, FrameLayout.LayoutParams(-1, -1))
                this@LivePusherContainer.addView(this,
                    layoutParams
                )
            }

            // The inner pusher view, not the wrapper, is stored. Task, pause and resume handlers
            // are created from it.
            livePusherViews[showParams.nativeViewId] = pusherView

            // Binding happens right away, possibly before the permission-complete callback has
            // reported success.
            bindPusherView(pusher, pusherView, pipMode)
        } else {
            onAdded(false)
        }
    }

    /**
     * hide == true and same-layer both give INVISIBLE, which keeps the layout space. A null hide
     * counts as not hidden.
     */
    private fun updatePusherVisibility(pusherView: View, isSameLayer: Boolean, hide: Boolean?) {
        FLog.d(TAG, "updateLivePusherView isSameLayer=$isSameLayer  hide=$hide")
        when {
            hide == true -> {
                pusherView.visibility = View.INVISIBLE
            }
            isSameLayer -> {
                pusherView.visibility = View.INVISIBLE
            }
            else -> {
                pusherView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Needs both a stored view and a registry pusher for the id. If either is missing, or the JSON
     * does not parse, a fail is reported.
     */
    fun updateLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateLivePusher params=$params callbackId=$callbackId")
        val showParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("updateLivePusher"))
            return
        }

        val pusherView = livePusherViews[showParams.nativeViewId]
        if (pusherView == null) {
            pageCore.invokeCallback(
                callbackId,
                apiFailString("updateLivePusher")
            )
            return
        }

        val pusher = LivePusherRegistry.getLivePusher(showParams.nativeViewId)
        if (pusher == null) {
            pageCore.invokeCallback(
                callbackId,
                apiFailString("updateLivePusher")
            )
            return
        }

        val newParams = gSon.fromJson(
            gSon.toJson(showParams.params),
            LivePusherParams::class.java
        )
        // When the params deserialize to null, the same-layer override and the visibility update
        // are skipped, but onUpdateLivePusher still receives null.
        if (newParams != null) {
            // A missing or non-Boolean tag counts as false.
            showParams.isSameLayer = pusherView.getTag(R.id.fin_live_same_layer) as? Boolean ?: false
            updatePusherVisibility(pusherView, showParams.isSameLayer, newParams.hide)
        }

        pusher.onUpdateLivePusher(this.context, newParams, showParams, pusherView)
        updatePusherLocation(showParams)

        pageCore.invokeCallback(callbackId, apiOkString("updateLivePusher"))
    }

    /**
     * A null style leaves the layout alone. Otherwise each missing field resets to 0 instead of
     * keeping its old value. Example: a style with only width 100 also sets height, left and top
     * to 0.
     */
    private fun updatePusherLocation(
        showParams: ShowNativeViewParams
    ) {
        val style = showParams.style
        FLog.d(TAG, "updateLivePusherLocation style=$style")
        if (style != null) {
            findViewWithTag<View>(showParams.nativeViewId)
                ?.apply {
                    val layoutParams: FrameLayout.LayoutParams? =
                        this.layoutParams as? FrameLayout.LayoutParams
                    if (layoutParams != null) {
                        val width = style.width?.let { DimensionUtils.toPx(it, this@LivePusherContainer.context) }
                        val height = style.height?.let { DimensionUtils.toPx(it, this@LivePusherContainer.context) }
                        val left = style.left?.let { DimensionUtils.toPx(it, this@LivePusherContainer.context) }
                        val top = style.top?.let { DimensionUtils.toPx(it, this@LivePusherContainer.context) }
                        layoutParams.width = DimensionUtils.orZero(width).toInt()
                        layoutParams.height = DimensionUtils.orZero(height).toInt()
                        layoutParams.leftMargin = DimensionUtils.orZero(left).toInt()
                        layoutParams.topMargin = DimensionUtils.orZero(top).toInt()
                    }
                    // Runs on the wrapper whether or not its layout params were
                    // FrameLayout.LayoutParams.
                    requestLayout()
                }
        }
    }

    /**
     * A new event handler is built from the stored view on every task call.
     */
    fun invokePusherTask(paramStr: String, callback: ICallback) {
        FLog.d(TAG, "invokeLivePusherTask $paramStr")
        // On a parse failure, an unknown id or a null handler, the callback gets a failure.
        val params = try {
            gSon.fromJson(paramStr, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail(JSONObject())
            return
        }
        val pusher = LivePusherRegistry.getLivePusher(params.nativeViewId)
        if (pusher != null) {
            livePusherViews[params.nativeViewId]?.let { view ->
                val eventHandler =
                    pusher.onCreateEventHandler(this.context, params.nativeViewId, view)
                // This return skips the fallback fail below once a handler has been found.
                eventHandler?.let { handler ->
                    invokeHandlerMethod(handler, params,
                        InvokeTaskCallback(callback)
                    )
                    return
                }
            }
        }
        callback.onFail(JSONObject())
    }

    private fun invokeHandlerMethod(
        handler: ILivePusher.EventHandler,
        params: InvokeNativeViewTaskParams,
        callback: INativeView.ICallback
    ) {
        // eventName matches handler methods one to one and passes the page's data unchanged. A
        // name not listed here triggers neither callback.
        when (params.eventName) {
            "livePusherPlayBGM" -> {
                handler.livePusherPlayBGM(params.data, callback)
            }
            "livePusherPauseBGM" -> {
                handler.livePusherPauseBGM(params.data, callback)
            }
            "livePusherResumeBGM" -> {
                handler.livePusherResumeBGM(params.data, callback)
            }
            "livePusherStart" -> {
                handler.livePusherStart(params.data, callback)
            }
            "livePusherStop" -> {
                handler.livePusherStop(params.data, callback)
            }
            "livePusherStopBGM" -> {
                handler.livePusherStopBGM(params.data, callback)
            }
            "livePusherResume" -> {
                handler.livePusherResume(params.data, callback)
            }
            "livePusherPause" -> {
                handler.livePusherPause(params.data, callback)
            }
            "livePusherSwitchCamera" -> {
                handler.livePusherSwitchCamera(params.data, callback)
            }
            "livePusherToggleTorch" -> {
                handler.livePusherToggleTorch(params.data, callback)
            }
            "livePusherSetBGMVolume" -> {
                handler.livePusherSetBGMVolume(params.data, callback)
            }
            "livePusherSetMICVolume" -> {
                handler.livePusherSetMICVolume(params.data, callback)
            }
            "livePusherSnapshot" -> {
                handler.livePusherSnapshot(params.data, callback)
            }
            "livePusherStartPreview" -> {
                handler.livePusherStartPreview(params.data, callback)
            }
            "livePusherStopPreview" -> {
                handler.livePusherStopPreview(params.data, callback)
            }
        }
    }

    /**
     * Does nothing if the registry gives no context. Otherwise the cache key is set before any
     * picture-in-picture handling, and a window left from the same page and url is ended before
     * the display listener is added.
     */
    private fun bindPusherView(
        simpleCmn: ILivePusher,
        pusherView: View,
        pipMode: Boolean
    ) {
        val pusherContext = LivePusherRegistry.createLivePusherContext(
            host,
            simpleCmn,
            pusherView,
            pageCore
        )

        pusherContext?.run {
            initCacheKey()

            if (pipMode) {
                this.stopPipMode(this, false)
            }

            setPictureInPLaunchListener(this)
        }
    }

    /**
     * Attaching is what enables the lifecycle observer; the active flag still decides whether it
     * acts.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        host.lifecycleRegistry.addObserver(lifecycleObserver)
    }

    /**
     * Each pusher is destroyed and its context removed. The picture-in-picture window is closed
     * only if the context is not pipActive and is the current window, so a context that onPop
     * marked pipActive keeps its window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        livePusherViews.forEach { (nativeViewId, view) ->
            LivePusherRegistry.destroyLivePusher(context, nativeViewId, view)
            LivePusherRegistry.removePusherContext(nativeViewId)?.run {
                if (!pipActive) {
                    if (this == PlayerWindowManager.livePusherInPipMode) {
                        this.closePipMode()
                    }
                }
            }
        }
        livePusherViews.clear()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * Adds page display events to one LivePusherContext, switching its picture-in-picture state as
     * the page is shown, pushed or popped.
     */
    class PipStateListener(private val pusherContext: LivePusherContext) :
        PageDisplayListener {

        /**
         * When the page shows again while this context owns the picture-in-picture window, that
         * mode is stopped with true.
         */
        override fun onShow(openType: String) {
            FLog.d(PIP_TAG, "onShow : $openType")
            if (PlayerWindowManager.livePusherInPipMode == pusherContext) {
                pusherContext.stopPipMode(pusherContext, true)
            }
        }

        /**
         * In pop mode, the context is marked pipActive so onDetachedFromWindow will not close its
         * window.
         */
        override fun onPop() {
            super.onPop()
            FLog.d(PIP_TAG, "onPop")
            pusherContext.getParams()?.let { param ->
                if (param.isPopMode) {
                    pusherContext.pipActive = true
                }
            }
        }

        /**
         * In push mode, picture-in-picture is entered with false as the page is covered.
         */
        override fun onPush() {
            super.onPush()
            FLog.d(PIP_TAG, "onPush")
            pusherContext.getParams()?.let { param ->
                if (param.isPushMode) {
                    pusherContext.enterPipMode(false)
                }
            }
        }
    }

    /**
     * Converts the map results from the pusher handler into the JSONObject form ICallback expects.
     */
    class InvokeTaskCallback(private val callback: ICallback) : INativeView.ICallback {
        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }

        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }
    }

    companion object {
        private const val TAG = "LivePusherContainer"
        private const val PIP_TAG = "LivePusherContainer-PIP"
        private const val CONTROL_TYPE = "CONTROL_TYPE"
        private const val CONTROL_TYPE_VALUE_BY_PAGE_LIFECYCLE = "byPageLifecycle"
        /**
         * Per-pusher flag written by handlePusherStop and read by resumePushers to decide whether
         * pushing restarts.
         */
        private const val AUTO_PUSH_KEY = "autoPushIfResume"
    }

}
