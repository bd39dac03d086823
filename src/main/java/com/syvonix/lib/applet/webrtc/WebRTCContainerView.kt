/*
 * Places native WebRTC video surfaces inside a page view and answers each request through
 * pageCore.invokeCallback. sendEventToView rejects calls that have no view ids. Otherwise it hands
 * the event, a signature from EventSigner and eventHandler to EventHelper. The handler adds a
 * WebRTCVideo's SurfaceView with sized and offset layout params, and it resizes or moves that view
 * in place. It fails any known event that arrives without a value. A hierarchy listener shows the
 * container while it has children and hides it once the last child leaves.
 */
package com.syvonix.lib.applet.webrtc

import android.annotation.SuppressLint
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.crypto.event.EventSigner
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.widget.AbstractHostView
import org.json.JSONException

@SuppressLint("ViewConstructor")
class WebRTCContainerView(
    activity: FragmentActivity,
    private val pageCore: PageCore
) : AbstractHostView(activity) {

    /**
     * For each known event, a null value produces one fail callback and a non-null value produces
     * one ok callback. An event not listed here gets no callback at all.
     */
    private val eventHandler = object : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, value: Any?) {
            when (event) {
                "insertWebRTCVideo" -> {
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    // The smart cast makes params and surfaceView reachable for the rest of this
                    // branch.
                    value as WebRTCVideo
                    val position = value.params.position
                    // With a position, the surface gets that width, height and left/top margins
                    // converted from dp. Without one, it fills the whole container.
                    val layoutParams = position?.let {
                        FrameLayout.LayoutParams(
                            DisplayUtils.dp2px(context, it.width.toFloat()),
                            DisplayUtils.dp2px(context, it.height.toFloat())
                        ).apply {
                            leftMargin = DisplayUtils.dp2px(context, it.left.toFloat())
                            topMargin = DisplayUtils.dp2px(context, it.top.toFloat())
                        }
                    } ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    val surfaceView: SurfaceView = value.surfaceView
                    addView(surfaceView, layoutParams)
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
                "updateWebRTCVideo" -> {
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    value as WebRTCVideo
                    value.params.position?.let { position ->
                        val surfaceView = value.surfaceView
                        // This relies on the surface having FrameLayout.LayoutParams, which
                        // insertWebRTCVideo assigns when it adds the view.
                        val layoutParams = surfaceView.layoutParams as FrameLayout.LayoutParams
                        val originWidth = layoutParams.width
                        val originHeight = layoutParams.height
                        val originLeft = layoutParams.leftMargin
                        val originTop = layoutParams.topMargin
                        // Targets are converted to pixels so they compare directly with the stored
                        // params.
                        val width = DimensionUtils.toPx(position.width, context)
                        val height = DimensionUtils.toPx(position.height, context)
                        val left = DimensionUtils.toPx(position.left, context)
                        val top = DimensionUtils.toPx(position.top, context)
                        // Only values that differ are written. For example, if top moves from 40
                        // to 60 px and the rest match, only topMargin changes and one
                        // requestLayout follows. Identical values cause no relayout.
                        var updated = false
                        if (width != originWidth) {
                            layoutParams.width = width
                            updated = true
                        }
                        if (height != originHeight) {
                            layoutParams.height = height
                            updated = true
                        }
                        if (left != originLeft) {
                            layoutParams.leftMargin = left
                            updated = true
                        }
                        if (top != originTop) {
                            layoutParams.topMargin = top
                            updated = true
                        }
                        if (updated) {
                            surfaceView.requestLayout()
                        }
                    }
                    // Answers ok even when no position was given and nothing changed.
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
                "removeWebRTCVideo" -> {
                    // This branch only checks that a value arrived before answering ok, and it
                    // changes no views.
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
                "insertWebRTCAudio" -> {
                    // The audio events likewise only validate the value and acknowledge, and they
                    // touch no views.
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
                "updateWebRTCAudio" -> {
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
                "removeWebRTCAudio" -> {
                    if (value == null) {
                        pageCore.invokeCallback(callbackId, event.apiFailString())
                        return
                    }
                    pageCore.invokeCallback(callbackId, event.apiOkString())
                }
            }
        }
    }

    init {
        // Visibility follows the child count. Any added child makes the container visible, and it
        // becomes GONE only when the removal leaves zero children.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun sendEventToView(event: String, viewIds: String?, params: String?) {
        // With null or empty view ids, params is passed as the callback id for the failure, and no
        // event is sent.
        if (viewIds.isNullOrEmpty()) {
            pageCore.invokeCallback(params, event.apiFailString())
            return
        }
        // The signature covers the exact event, viewIds and params that are passed on, together
        // with eventHandler, to EventHelper.
        EventHelper.sendEvent(pageCore.host, event, viewIds, params, eventHandler,
            EventSigner.signEvent(event, viewIds, params))
    }
}
