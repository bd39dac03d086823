/*
 * Manages native views that sit in a frame layout over a page, keyed by the nativeViewId in each
 * JSON request. showNativeView builds a dp-sized container, creates the view by type or from a
 * class the host registered, and records both under the id. The update, hide and task methods find
 * the container and view by that id, so each one needs an earlier show for the same id. Results go
 * back through pageCore.invokeCallback with an errMsg field, and view events go out through
 * pageCore.sendEvent. A request whose JSON fails to parse returns without any callback.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.components.media.CameraView
import com.syvonix.lib.applet.pageview.components.media.LivePlayerView
import com.syvonix.lib.applet.pageview.components.media.LivePusherView
import com.syvonix.lib.applet.widget.AbstractHostView
import com.google.gson.JsonObject
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNotEmpty

class NativeViewManager(private val context: Context, private val pageCore: PageCore, private val nativeLayout: FrameLayout) {

    private val host = pageCore.host
    /**
     * Holds the container for each shown id, including ids for which no view could be created.
     */
    private val containers = mutableMapOf<String, AbstractHostView>()
    /**
     * Holds only ids whose view was created, so a container can exist here without an entry.
     */
    private val nativeViews = mutableMapOf<String, INativeView>()

    /**
     * An unknown id, a missing view or an empty container returns silently and the callback never
     * fires.
     */
    internal fun invokeNativeViewTask(params: String, callbackId: String) {
        FLog.d("NativeView", "invokeNativeViewTask $params, $callbackId")
        val paramsModel: InvokeNativeViewTaskParams

        try {
            paramsModel = gSon.fromJson(params, InvokeNativeViewTaskParams::class.java) as InvokeNativeViewTaskParams
        } catch (e: Exception) {
            return
        }

        val hostView = containers[paramsModel.nativeViewId] ?: return
        val nativeView = nativeViews[paramsModel.nativeViewId] ?: return
        // Index 0 is the view from onCreateView, because showNativeView adds only that child to
        // the container.
        val child = hostView.getChildAt(0) ?: return
        nativeView.onInvokeNativeViewTask(context, paramsModel, child, object : INativeView.ICallback {
            override fun onSuccess(data: Map<String, Any>) {
                // errMsg is written last, so it replaces any errMsg key that the view put in data.
                val result = data.toMutableMap()
                result["errMsg"] = "invokeNativeViewTask:ok"
                pageCore.invokeCallback(callbackId, gSon.toJson(result))
            }

            override fun onFail(data: Map<String, Any>) {
                val result = data.toMutableMap()
                result["errMsg"] = "invokeNativeViewTask:fail"
                pageCore.invokeCallback(callbackId, gSon.toJson(result))
            }
        })
    }

    internal fun showNativeView(params: String, callbackId: String) {
        FLog.d("NativeView", "showNativeView $params, $callbackId")
        val paramsModel: ShowNativeViewParams

        try {
            paramsModel = gSon.fromJson(params, ShowNativeViewParams::class.java) as ShowNativeViewParams
        } catch (e: Exception) {
            return
        }

        val hostView = AbstractHostView(context)
        // style, width and height must be present, or the non-null assertions throw. A missing top
        // or left becomes a margin of 0.
        val nativeViewStyle = paramsModel.style!!
        // Sizes arrive in dp and are converted to pixels, so a style width of 100 becomes
        // dp2px(context, 100f).
        hostView.layoutParams = FrameLayout.LayoutParams(DisplayUtils.dp2px(context, nativeViewStyle.width!!.toFloat()),
                DisplayUtils.dp2px(context, nativeViewStyle.height!!.toFloat())).apply {
            topMargin = DisplayUtils.dp2px(context, nativeViewStyle.top?.toFloat() ?: 0f)
            leftMargin = DisplayUtils.dp2px(context, nativeViewStyle.left?.toFloat() ?: 0f)
        }
        hostView.tag = paramsModel.nativeViewId
        // The overlay is made visible on every show, and the hide method never resets this.
        nativeLayout.visibility = View.VISIBLE

        // Built-in type names map to media views. Any other type is looked up among the class
        // names the host registered.
        val nativeView = when (paramsModel.type) {
            "camera" -> CameraView(host)
            "live-player" -> LivePlayerView(host)
            "live-pusher" -> LivePusherView(host)
            else -> null
        } ?: run {
            // Fall back to a view class the host registered for this type
            val className = host.customNativeViewClasses()?.get(paramsModel.type)
            if (className.isNotEmpty()) {
                // Class.forName and the fallback newInstance are outside the try, so a missing
                // class or a failed no-arg constructor throws out of showNativeView.
                val clazz = Class.forName(className)
                var obj: INativeView? = null
                try {
                    // A constructor that takes Host is tried first. If that fails, the no-arg
                    // constructor is used.
                    obj = clazz.getConstructor(Host::class.java).newInstance(pageCore.host) as INativeView
                } catch (ignore: Exception) {
                }
                if (obj == null) {
                    obj = clazz.newInstance() as INativeView
                }
                obj
            } else {
                null
            }
        }

        // Each event is wrapped with this view's id and sent under the one shared event name, so
        // the page tells views apart by nativeViewId.
        val eventChannel = object : INativeView.EventChannel {
            override fun send(eventName: String, detail: Map<String, Any>) {
                val nativeViewEvent = NativeViewEvent(eventName, paramsModel.nativeViewId, detail)
                pageCore.sendEvent(EVENT_CUSTOM_EVENT_ON_NATIVE_VIEW_TASK, gSon.toJson(nativeViewEvent))
            }
        }

        // If no view matched, an empty container is still added and registered, and the callback
        // still reports ok.
        if (nativeView != null) {
            nativeViews[paramsModel.nativeViewId] = nativeView
            hostView.addView(nativeView.onCreateView(context, paramsModel, eventChannel),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        nativeLayout.addView(hostView)
        // Showing the same id again replaces both map entries with the new container and view.
        containers[paramsModel.nativeViewId] = hostView

        JsonObject().apply {
            addProperty("nativeViewId", paramsModel.nativeViewId)
            addProperty("errMsg", "showNativeView:ok")
            pageCore.invokeCallback(callbackId, toString())
        }
    }

    /**
     * Only the style fields that are present change. For example, a style of {top: 20} moves only
     * topMargin, and the width, height and left values stay as they were.
     */
    internal fun updateNativeView(params: String, callbackId: String) {
        FLog.d("NativeView", "updateNativeView $params, $callbackId")
        val paramsModel: ShowNativeViewParams

        try {
            paramsModel = gSon.fromJson(params, ShowNativeViewParams::class.java) as ShowNativeViewParams
        } catch (e: Exception) {
            return
        }

        val hostView = containers[paramsModel.nativeViewId] ?: return
        val style = paramsModel.style
        if (style != null) {
            // The cast relies on showNativeView having set FrameLayout.LayoutParams on every
            // container.
            val layoutParams = hostView.layoutParams as FrameLayout.LayoutParams
            if (style.width != null) {
                layoutParams.width = DisplayUtils.dp2px(context, style.width.toFloat())
            }
            if (style.height != null) {
                layoutParams.height = DisplayUtils.dp2px(context, style.height.toFloat())
            }
            if (style.top != null) {
                layoutParams.topMargin = DisplayUtils.dp2px(context, style.top.toFloat())
            }
            if (style.left != null) {
                layoutParams.leftMargin = DisplayUtils.dp2px(context, style.left.toFloat())
            }
            // Mutating the layout params in place does not re-lay out the view, so requestLayout
            // applies the change.
            hostView.requestLayout()
        }
        // The view gets onUpdateView even when style is null, so it can react to other fields in
        // the params.
        val nativeView = nativeViews[paramsModel.nativeViewId]
        if (nativeView != null) {
            val child = hostView.getChildAt(0)
            if (child != null) {
                nativeView.onUpdateView(context, paramsModel, child)
            }
        }

        // The ok callback is sent whenever the container exists, even if there was no view to
        // update.
        JsonObject().apply {
            addProperty("nativeViewId", paramsModel.nativeViewId)
            addProperty("errMsg", "updateNativeView:ok")
            pageCore.invokeCallback(callbackId, toString())
        }
    }

    /**
     * The view is told to destroy itself before its container leaves the layout, so it still has
     * its attached child.
     */
    internal fun hideNativeView(params: String, callbackId: String) {
        FLog.d("NativeView", "hideNativeView $params, $callbackId")
        val paramsModel: HideNativeViewParams

        try {
            paramsModel = gSon.fromJson(params, HideNativeViewParams::class.java) as HideNativeViewParams
        } catch (e: Exception) {
            return
        }

        val hostView = containers[paramsModel.nativeViewId] ?: return
        val nativeView = nativeViews[paramsModel.nativeViewId]
        if (nativeView != null) {
            val child = hostView.getChildAt(0)
            if (child != null) {
                nativeView.onDestroyView(context, paramsModel.nativeViewId, child)
            }
            nativeViews.remove(paramsModel.nativeViewId)
        }

        // Removing the id from both maps means later update, hide or task calls for it return
        // silently.
        containers.remove(paramsModel.nativeViewId)
        nativeLayout.removeView(hostView)

        JsonObject().apply {
            addProperty("nativeViewId", paramsModel.nativeViewId)
            addProperty("errMsg", "hideNativeView:ok")
            pageCore.invokeCallback(callbackId, toString())
        }
    }

    /**
     * This overload serves native callers. It does the same lookups, but it passes the view's data
     * through unchanged with no errMsg added.
     */
    fun invokeNativeViewTask(params: String, internalCallback: ICallback) {
        FLog.d("NativeView", "invokeNativeViewTask $params")
        val paramsModel: InvokeNativeViewTaskParams

        try {
            paramsModel = gSon.fromJson(params, InvokeNativeViewTaskParams::class.java) as InvokeNativeViewTaskParams
        } catch (e: Exception) {
            return
        }

        val hostView = containers[paramsModel.nativeViewId] ?: return
        val nativeView = nativeViews[paramsModel.nativeViewId] ?: return
        val child = hostView.getChildAt(0) ?: return

        val callback = CallbackWrapper(internalCallback)
        nativeView.onInvokeNativeViewTask(context, paramsModel, child, callback)
    }

    /**
     * Turns the view's Map results into org.json JSONObject for the ICallback interface.
     */
    private class CallbackWrapper(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

    companion object {
        private const val EVENT_CUSTOM_EVENT_ON_NATIVE_VIEW_TASK = "custom_event_onNativeViewTask"
    }

}
