package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.base.ICanvas
import com.syvonix.lib.applet.utils.ActivityScope

/**
 * The canvases of the new canvas API in one activity, by canvas id.
 */
class FinCanvasManager private constructor() {

    companion object {
        private val scope by lazy { ActivityScope<FinCanvasManager>() }

        fun getManager(activity: Activity): FinCanvasManager {
            return scope.get(activity) { FinCanvasManager() }
        }
    }

    private val canvases = HashMap<String, ICanvas>()

    fun getCanvas(canvasId: String): ICanvas? = canvases[canvasId]

    fun addCanvas(canvas: ICanvas) {
        canvases[canvas.canvasId] = canvas
    }

    /**
     * Removes the canvas only while it is the one registered under its id.
     */
    fun removeCanvas(canvas: ICanvas) {
        canvases.remove(canvas.canvasId, canvas)
    }
}
