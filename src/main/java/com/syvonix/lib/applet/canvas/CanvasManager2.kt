/*
 * Keeps, per Activity, a registry of Canvas2 objects keyed by canvasId; getManager obtains the
 * manager through ActivityScope with a factory that builds one for the activity. createCanvasView
 * builds and registers a CanvasView, which getCanvas and removeCanvas later find or drop by that
 * id.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.canvas2d.Canvas2
import com.syvonix.lib.applet.canvas.view.CanvasView
import com.syvonix.lib.applet.utils.ActivityScope
import com.syvonix.lib.applet.utils.Size2

internal class CanvasManager2 private constructor(
    private val activity: Activity
) {

    companion object ManagerHolder {
        private val scope by lazy { ActivityScope<CanvasManager2>() }

        fun getManager(activity: Activity): CanvasManager2 {
            return scope.get(activity) { CanvasManager2(it) }
        }
    }

    private val canvas2dMap by lazy { HashMap<String, Canvas2>() }

    private val enabled = true

    fun isEnabled() = enabled

    fun getCanvas(canvasId: String): Canvas2? {
        return canvas2dMap[canvasId]
    }

    fun removeCanvas(canvas: Canvas2) {
        canvas2dMap.remove(canvas.canvasId)
    }

    /**
     * 从视图层弄一个画布出来
     */
    fun createCanvasView(
        canvasId: String,
        surfaceWidth: Int,
        surfaceHeight: Int
    ): CanvasView {
        val view = CanvasView(activity, canvasId, Size2(surfaceWidth, surfaceHeight))
        addCanvas(view)
        return view
    }

    fun addCanvas(canvas: Canvas2) {
        // A repeated canvasId overwrites the earlier entry, so removeCanvas drops whichever canvas
        // last took that id.
        canvas2dMap[canvas.canvasId] = canvas
    }

}
