/*
 * Hosts the canvas views of a page and carries out the insert, update and remove requests that
 * arrive as JSON strings with a callback id. insertCanvas parses the parameters into CanvasParams
 * and builds either a NewCanvasView or a 2D canvas created through CanvasManager. It converts the
 * position to pixels and adds the view with FrameLayout margins. removeCanvas and updateCanvas
 * find the view again by canvasId and choose the lookup path from the flag set by the last insert.
 * A success callback is sent through PageCore only when the operation completes, so initWith must
 * run before these calls.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.view.NewCanvasView
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.widget.AbstractHostView
import com.google.gson.Gson
import com.syvonix.lib.applet.modules.ext.unwrapContext

class CanvasLayout(context: Context) : AbstractHostView(context) {
    /**
     * Set only by initWith and read only when a success callback is sent; reading it before
     * initWith throws UninitializedPropertyAccessException.
     */
    private lateinit var pageCore: PageCore
    private val gson = Gson()
    /**
     * Resolved on first use on the new-canvas path of remove or update; the cast requires the
     * unwrapped context to be an Activity.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getManager(context.unwrapContext() as Activity)
    }

    /**
     * Each insertCanvas overwrites this flag, so remove and update look up every canvas the way
     * the most recently inserted one was created.
     */
    private var isNewCanvasSupportedByFramework = false

    fun initWith(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun insertCanvas(params: String?, cbId: String?) {
        FLog.d(TAG, "insertCanvas params=$params")
        // A null or unparsable payload returns without invoking the callback, so the caller gets
        // no response.
        params ?: return
        val canvasParams = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        isNewCanvasSupportedByFramework = canvasParams.isNewCanvasSupported
        val position: Position = canvasParams.position
        val canvas = if (isNewCanvasSupportedByFramework) {
            // The !! throws NullPointerException if the JSON carries no canvasId.
            NewCanvasView(context, canvasParams.canvasId!!)
        } else {
            val activity = context.unwrapContext() as FinAppHomeActivity
            // CanvasManager tags the view with canvasId, which lets removeCanvas and updateCanvas
            // find it with findViewWithTag.
            CanvasManager.obtain(activity).createCanvas(canvasParams.canvasId!!, canvasParams.type)
        }
        val width = DimensionUtils.orZero(position.width?.run { DimensionUtils.toPx(this, context) })
        val height = DimensionUtils.orZero(position.height?.run { DimensionUtils.toPx(this, context) })
        // This shadows the params string; from here on, params is the layout parameter object.
        val params = FrameLayout.LayoutParams(width, height)
        // Margins are set only when left or top is present; otherwise they keep the
        // FrameLayout.LayoutParams default of 0.
        position.left?.run {
            params.leftMargin = DimensionUtils.orZero(DimensionUtils.toPx(this, context))
        }
        position.top?.run {
            params.topMargin = DimensionUtils.orZero(DimensionUtils.toPx(this, context))
        }
        addView(canvas, params)
        pageCore.invokeCallback(cbId, apiOkString("insertCanvas"))
    }

    fun removeCanvas(params: String?, cbId: String?) {
        params ?: return
        val canvasParams = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        val canvasId = canvasParams.canvasId
        if (canvasId.isNullOrEmpty()) return
        // On the new path the view is only looked up here; on the old path CanvasManager also
        // drops and releases its entry before the view is detached.
        val canvas: View? = if (isNewCanvasSupportedByFramework) {
            val canvas = finCanvasManager.getCanvas(canvasId) as? View
            canvas
        } else {
            val canvas = findViewWithTag<View>(canvasId)
            val activity = context.unwrapContext() as FinAppHomeActivity
            CanvasManager.obtain(activity).destroyCanvas(canvasId)
            canvas
        }
        // If no view matches the id, the method returns without a callback.
        canvas?.run {
            removeView(this)
        } ?: return
        pageCore.invokeCallback(cbId, apiOkString("removeCanvas"))
    }

    fun updateCanvas(params: String?, cbId: String?) {
        FLog.d(TAG, "updateCanvas params=$params")
        params ?: return
        val canvasParams = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        val canvasId = canvasParams.canvasId
        if (canvasId.isNullOrEmpty()) return

        val canvas = if (isNewCanvasSupportedByFramework) {
            finCanvasManager.getCanvas(canvasId) as? View
        } else {
            findViewWithTag<View>(canvasId)
        }
        canvas?.run {
            val position = canvasParams.position
            // The cast holds for views added by insertCanvas, because they were added with
            // FrameLayout.LayoutParams.
            val lp = layoutParams as FrameLayout.LayoutParams
            val width = DimensionUtils.orZero(position.width?.run { DimensionUtils.toPx(this, this@CanvasLayout.context) })
            lp.width = width
            val height = DimensionUtils.orZero(position.height?.run { DimensionUtils.toPx(this, this@CanvasLayout.context) })
            lp.height = height
            // Unlike insertCanvas, an absent left or top is passed through orZero and assigned, so
            // the previous margin is not kept.
            lp.leftMargin = DimensionUtils.orZero(position.left?.run { DimensionUtils.toPx(this, this@CanvasLayout.context) })
            lp.topMargin = DimensionUtils.orZero(position.top?.run { DimensionUtils.toPx(this, this@CanvasLayout.context) })
            // Editing the existing params object in place does not relayout on its own, so
            // requestLayout is needed for the new size and margins to show.
            requestLayout()
        } ?: return
        pageCore.invokeCallback(cbId, apiOkString("updateCanvas"))
    }

    companion object {
        private const val TAG = "CanvasLayout"
    }
}
