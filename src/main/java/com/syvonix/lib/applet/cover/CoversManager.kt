/*
 * Handles string-encoded requests to insert, update, animate and remove cover views laid over a
 * page, and answers each one through the page callback with an ok or fail string keyed by the
 * callback id. Each request parses its JSON with a lazily created Gson into a params model, then
 * finds the target by view tag: the scrolling layout first, then the fixed layout, then any extra
 * parents, then the full-screen player window. Inserts pick a parent container and pass it to a
 * constructor lambda that builds the concrete cover. Taps, scrolls and image sizing on those
 * covers come back through the dispatch methods, which send named events with JSON payloads.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.pageview.PageCore
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blank params, unparsable JSON, an unmatched tag and a match that is not a Cover all end in a
 * fail reply rather than an exception. When callback is null, both replies and events are dropped
 * without notice.
 */
internal class CoversManager(
    private val host: Host?,
    private val callback: PageCore?,
    private val scrollCoversLayout: AutoHideFrameLayout,
    private val fixedCoversLayout: AutoHideFrameLayout,
    otherParents: List<FrameLayout>,
    private val touchEnabled: Boolean = true,
    private val loadListener: (() -> Unit)? = null
) : CoverOperations {

    /**
     * Copied into a mutable list so addOtherParent can widen the search after construction without
     * touching the caller's list.
     */
    private val otherParents: MutableList<FrameLayout> = otherParents.toMutableList()

    /**
     * The scroll layout's context is also cast to Activity wherever the player window has to be
     * found; if the cast fails, those lookups give null.
     */
    private val context: Context by lazy { scrollCoversLayout.context }

    /**
     * Read through value, so the Gson instance is built on the first parse and reused after that.
     */
    private val gson = lazy { Gson() }

    /**
     * Moves an existing cover toward finalStyle and replies as soon as the animation starts, not
     * when it ends.
     */
    override fun animateCoverView(params: String?, callbackId: String?) {
        FLog.d(TAG, "animateCoverView : $params, $callbackId")

        fun sendFailure() = sendFailure(callbackId, "animateCoverView")
        fun sendSuccess() = sendSuccess(callbackId, "animateCoverView")

        if (params.isNullOrBlank()) {
            sendFailure()
            return
        }

        // A parse exception is turned into null, so it takes the same fail path as JSON that
        // parses to nothing.
        val animateParams = try {
            gson.value.fromJson(params, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (animateParams == null) {
            sendFailure()
            return
        }

        val finalStyle = animateParams.finalStyle

        if (finalStyle == null) {
            sendFailure()
            return
        }

        // Covers directly in the two layouts win over those inside extra parents or the
        // full-screen player.
        fun findViewById(): View? {
            // 先从scrollCoversLayout中查找
            return scrollCoversLayout.findViewWithTag(animateParams.viewId)
                    ?: fixedCoversLayout.findViewWithTag(animateParams.viewId)
                    ?: findCoverView(animateParams.viewId)
        }

        val view = findViewById()

        if (view == null) {
            sendFailure()
            return
        }

        // Only Cover views can be animated; a plain view that merely carries the same tag is
        // rejected.
        if (view !is Cover<*>) {
            sendFailure()
            return
        }

        val finalX: Float
        val finalY: Float

        val offsetTop = finalStyle.offsetTop

        // The presence of offsetTop alone picks the coordinate pair, and left and top are then
        // ignored. For example, offsetTop 10 with no offsetLeft gives finalX dp2px(0)=0 and finalY
        // dp2px(10), which is 20px at density 2. Both values become translations, not layout
        // positions.
        if (offsetTop != null) {
            // 如果有偏移量，就用偏移量
            finalX = DisplayUtils.dp2px(context, DimensionUtils.orZero(finalStyle.offsetLeft).toFloat()).toFloat()
            finalY = DisplayUtils.dp2px(context, DimensionUtils.orZero(offsetTop).toFloat()).toFloat()
        } else {
            // 用left/top
            finalX = DisplayUtils.dp2px(context, DimensionUtils.orZero(finalStyle.left).toFloat()).toFloat()
            finalY = DisplayUtils.dp2px(context, DimensionUtils.orZero(finalStyle.top).toFloat()).toFloat()
        }

        // 开始执行动画
        val viewPropertyAnimator = view.animate().setDuration(animateParams.duration)

        // 动画属性顺序无所谓

        val finalRotation = DimensionUtils.orZero(finalStyle.rotate).toFloat()
        // A missing rotate counts as 0, so a style without it animates any current rotation back
        // to 0. Each property is queued only when it differs from the view's current value.
        if (view.rotation != finalRotation) {
            viewPropertyAnimator.rotation(finalRotation)
        }

        // Missing opacity and scales default to 1, which restores a faded or shrunk cover when the
        // style leaves them out.
        val opacity = DimensionUtils.orDefault(finalStyle.opacity, 1f).toFloat()
        if (view.alpha != opacity) {
            viewPropertyAnimator.alpha(opacity)
        }

        val scaleX = DimensionUtils.orDefault(finalStyle.scaleX, 1f).toFloat()
        if (view.scaleX != scaleX) {
            viewPropertyAnimator.scaleX(scaleX)
        }

        val scaleY = DimensionUtils.orDefault(finalStyle.scaleY, 1f).toFloat()
        if (view.scaleY != scaleY) {
            viewPropertyAnimator.scaleY(scaleY)
        }

        // These comparisons are in pixels, because finalX and finalY were already converted from
        // dp.
        if (view.translationX != finalX) {
            viewPropertyAnimator.translationX(finalX)
        }
        if (view.translationY != finalY) {
            viewPropertyAnimator.translationY(finalY)
        }

        // 检查缩放，缩放为0时隐藏，恢复缩放时显示
        viewPropertyAnimator.withStartAction {
            // When the target scales are nonzero, a hidden cover becomes visible at the start, so
            // growing from scale 0 can be seen.
            if (view.visibility != View.VISIBLE && scaleX != 0f && scaleY != 0f) {
                // 恢复缩放时显示
                view.visibility = View.VISIBLE
            }
        }

        // A zero scale on either axis hides the cover with GONE at the end. For example, scaleX 0
        // with scaleY 1 ends GONE, and the cover then takes no layout space.
        viewPropertyAnimator.withEndAction {
            if (scaleX != 0f && scaleY != 0f) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }

        viewPropertyAnimator.start()

        // Sent without waiting for the end action, so the caller cannot rely on the final
        // visibility being applied yet.
        sendSuccess()
    }

    // 在其他父布局中查找，找不到且处于全屏时再到播放器窗口中查找
    private fun findCoverView(viewId: String): View? {
        // Parents are checked in the order they were added, and the search stops at the first hit.
        // A parent whose own tag matches is returned itself; otherwise its descendants are
        // searched.
        val view = otherParents.firstNotNullOfOrNull {
            if (it.tag == viewId) it else it.findViewWithTag<View>(viewId)
        }
        if (view == null) {
            // The player window is searched only when there is no match, the context is an
            // Activity, the view found is a PlayerWindowView and it is full screen.
            val activity = context as? Activity
            val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView
            if (playerWindow?.isFullScreen() == true) {
                return playerWindow.findViewWithTag(viewId)
            }
        }
        return view
    }

    override fun updateScrollView(params: String?, callbackId: String?) {
        // The method name is passed through so the reply names the API that was called.
        updateCover(params, callbackId, "updateScrollView")
    }

    override fun removeScrollView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeScrollView")
    }

    override fun insertScrollView(params: String?, callbackId: String?) {
        // With touch disabled, the scroll cover gets a null callback, so neither its taps nor its
        // scrolls reach the page.
        insertCover(
            params, callbackId, "insertScrollView"
        ) { parent, coverParams ->
            CoverScrollView(
                context, parent, coverParams, if (touchEnabled) object : CoverScrollView.ScrollCallback {
                    override fun onScroll(view: Cover<out BaseCover>, event: MotionEvent) {
                        dispatchScrollEvent(view, event)
                    }

                    override fun onTap(view: Cover<out BaseCover>, event: MotionEvent) {
                        dispatchTapEvent(view, event)
                    }
                } else null
            )
        }
    }

    override fun updateTextView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateTextView")
    }

    override fun removeTextView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeTextView")
    }

    override fun insertTextView(params: String?, callbackId: String?) {
        insertCover(params, callbackId, "insertTextView") { parent, coverParams ->
            TextCoverView(
                context, parent, coverParams, callback,
                if (touchEnabled) object : Cover.Callback {
                    override fun onTap(cover: Cover<out BaseCover>, event: MotionEvent) {
                        dispatchTapEvent(cover, event)
                    }
                } else null
            )
        }
    }

    override fun updateImageView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateImageView")
    }

    override fun removeImageView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeImageView")
    }

    /**
     * The size listener is attached even when touch is disabled, so image-load reporting does not
     * depend on touchEnabled.
     */
    override fun insertImageView(params: String?, callbackId: String?) {
        insertCover(
            params, callbackId, "insertImageView"
        ) { parent, coverParams ->
            HostCoverView(context, host, parent, coverParams, callback,
                if (touchEnabled) object : Cover.Callback {
                    override fun onTap(cover: Cover<out BaseCover>, event: MotionEvent) {
                        dispatchTapEvent(cover, event)
                    }
                } else null,
                object : HostCoverView.SizeChangeListener {
                    override fun onSizeChanged(coverImage: HostCoverView, width: Int, height: Int) {
                        dispatchImageLoad(coverImage, width, height)
                    }
                })
        }
    }

    /**
     * The fail and ok strings are built from the method name, so each reply names the API that
     * produced it.
     */
    override fun sendFailure(callbackId: String?, methodName: String) {
        callback?.invokeCallback(callbackId, apiFailString(methodName))
    }

    override fun sendSuccess(callbackId: String?, methodName: String) {
        callback?.invokeCallback(callbackId, apiOkString(methodName))
    }

    /**
     * Each new parent is searched after the earlier ones, and the same layout added twice is
     * simply searched twice.
     */
    fun addOtherParent(other: FrameLayout) {
        otherParents.add(other)
    }

    /**
     * Passes the whole parsed CoverParams to the cover's update method, after the same tag search
     * that animateCoverView uses.
     */
    override fun updateCover(params: String?, callbackId: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $params, $callbackId")

        fun sendFailure() = this.sendFailure(callbackId, methodName)
        fun sendSuccess() = this.sendSuccess(callbackId, methodName)

        if (params.isNullOrBlank()) {
            sendFailure()
            return
        }

        val coverParams: CoverParams? = try {
            gson.value.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (coverParams == null) {
            sendFailure()
            return
        }

        fun findViewById(): View? {
            // 先从scrollCoversLayout中查找
            return scrollCoversLayout.findViewWithTag(coverParams.viewId)
                    ?: fixedCoversLayout.findViewWithTag(coverParams.viewId)
                    ?: findCoverView(coverParams.viewId)
        }

        val view = findViewById()
        if (view == null) {
            sendFailure()
            return
        }

        if (view !is Cover<*>) {
            sendFailure()
            return
        }

        view.update(coverParams)
        sendSuccess()
    }

    /**
     * The constructor lambda builds the cover inside the container chosen here. Its result is
     * discarded, and this method adds nothing to the container itself.
     */
    override fun insertCover(params: String?, callbackId: String?, methodName: String, constructor: (FrameLayout, CoverParams) -> Unit) {
        FLog.d(TAG, "insert $methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            FLog.d(TAG, "$methodName : fail with NullOrBlank")
            sendFailure(callbackId, methodName)
            return
        }

        val coverParams: CoverParams? = try {
            gson.value.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "$methodName : fail with $e")
            null
        }

        // 插入没有解析到则直接返回失败
        if (coverParams == null) {
            sendFailure(callbackId, methodName)
            return
        }

        val activity = context as? Activity
        // Looked up once per insert and used by both branches below.
        val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView

        // 优先检查parentId
        val parentId = coverParams.parentId
        // A given parentId has to resolve to a FrameLayout. A non-FrameLayout match in the scroll
        // layout becomes null and the search moves on to the fixed layout.
        if (!parentId.isNullOrBlank()) {
            fun findParentViewById(): FrameLayout? {
                return scrollCoversLayout.findViewWithTag<View>(parentId) as? FrameLayout
                    ?: fixedCoversLayout.findViewWithTag<View>(parentId) as? FrameLayout
                    ?: (findCoverView(parentId) as? FrameLayout)
            }
            // 查找到指定的parent
            val parent = findParentViewById() ?: run {
                FLog.d(TAG, "$methodName : fail with null parent cover view")
                sendFailure(callbackId, methodName)
                return
            }
            // 如果当前是全屏模式，并且是播放器，则插入到播放器中
            val realParent = if (playerWindow?.isFullScreen() == true && parent is VideoPlayer) {
                playerWindow.getFullScreenContainer()
            } else {
                parent
            }
            constructor.invoke(realParent, coverParams)
        } else {
            // 插入到相应的layout
            if (playerWindow?.isFullScreen() == true) {
                constructor.invoke(playerWindow, coverParams)
            } else {
                // 接下来插入到强隔离的layout
                if (coverParams.fixed == true) {
                    constructor.invoke(fixedCoversLayout, coverParams)
                } else {
                    constructor.invoke(scrollCoversLayout, coverParams)
                }
            }
        }

        // Reached only after the constructor returns, so an exception thrown while building the
        // cover sends no reply.
        sendSuccess(callbackId, methodName)
    }

    /**
     * Parses RemoveParams and detaches the matching cover from its parent.
     */
    override fun removeCover(params: String?, callbackId: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $params, $callbackId")

        fun sendFailure() = this.sendFailure(callbackId, methodName)
        fun sendSuccess() = this.sendSuccess(callbackId, methodName)

        if (params.isNullOrBlank()) {
            sendFailure()
            return
        }

        val removeParams: RemoveParams? = try {
            gson.value.fromJson(params, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (removeParams == null) {
            sendFailure()
            return
        }

        fun findViewById(): View? {
            // 先从scrollCoversLayout中查找
            var view: View? = scrollCoversLayout.findViewWithTag<View>(removeParams.viewId)
                    ?: fixedCoversLayout.findViewWithTag<View>(removeParams.viewId)
            // 如果当前是全屏状态，那就去全屏里找
            val activity = context as? Activity
            val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView
            // In full screen, the player window's result replaces any earlier match, even when it
            // is null. For example, a tag found in the scroll layout but not in the player gives
            // null here and falls through to findCoverView.
            if (playerWindow?.isFullScreen() == true) {
                view = playerWindow.findViewWithTag(removeParams.viewId)
            }
            return view ?: findCoverView(removeParams.viewId)
        }

        val view = findViewById()

        if (view == null) {
            sendFailure()
            return
        }

        if (view !is Cover<*>) {
            sendFailure()
            return
        }

        // The cover is removed from its direct parent, which can be a nested cover rather than one
        // of the layouts.
        val v = view.parent as? ViewGroup
        v?.removeView(view)

        sendSuccess()
    }

    override fun dispatchTapEvent(cover: Cover<out BaseCover>, event: MotionEvent) {
        callback?.let { cb ->
            val viewId = cover.coverParams.viewId
            FLog.d(TAG, "onCoverViewTapEvent $viewId ${cover.coverParams} ${event.actionIndex}")
            // Reports one touch with identifier 0. clientX and clientY are relative to the view,
            // while pageX and pageY come from the raw screen position.
            val touches = JSONArray()
                .put(JSONObject().put("clientX", event.x)
                    .put("clientY", event.y)
                    .put("pageX", event.rawX)
                    .put("pageY", event.rawY)
                    .put("force", event.pressure)
                    .put("identifier", 0))
            val params = JSONObject().put("viewId", viewId).put("touches", touches)
            // The event name depends on the cover type, so image covers and other covers send
            // different tap events.
            cb.sendEvent(
                if (cover is HostCoverView) {
                    "custom_event_onCoverImageTapEvent"
                } else {
                    "custom_event_onCoverViewTapEvent"
                }, params.toString()
            )
        }
    }

    override fun dispatchScrollEvent(cover: Cover<out BaseCover>, event: MotionEvent) {
        callback?.let { cb ->
            val viewId = cover.coverParams.viewId
            FLog.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
            // Only scroll covers report scrolling, and scrollTop carries the vertical offset in
            // pixels.
            if (cover is CoverScrollView) {
                val params = JSONObject().put("viewId", viewId).put("scrollTop", cover.scrollY)
                cb.sendEvent(
                    "custom_event_onCoverViewScrollEvent", params.toString()
                )
            }
        }
    }

    override fun dispatchImageLoad(coverImage: HostCoverView, width: Int, height: Int) {
        // When loadListener is set, it is invoked and the return leaves dispatchImageLoad, so no
        // load event is sent to the page.
        loadListener?.let { listener ->
            listener.invoke()
            return
        }
        callback?.let { cb ->
            val viewId = coverImage.coverParams.viewId
            FLog.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
            // Width and height are passed on unchanged from the size-change notification.
            val params = JSONObject().put("viewId", viewId).put("width", width).put("height", height)
            cb.sendEvent(
                "custom_event_onCoverImageViewLoad", params.toString()
            )
        }
    }

    companion object {
        /**
         * Tag used for every debug log line in this class.
         */
        private const val TAG = "CoversManager"
    }
}
