/*
 * Keeps one registry of canvases per FinAppHomeActivity, keyed by canvasId, and obtain hands back
 * the cached instance. For non-game apps, createCanvas makes a tagged Canvas2DView, getCanvas
 * returns it, and destroyCanvas removes it and releases its context. For game apps, getCanvas uses
 * a separate map: the first id requested is bound to the main canvas view, and each later id gets
 * an OffScreenCanvasV8. Both maps are cleared when the activity is destroyed.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.utils.InstanceCacheHelper

/**
 * The constructor is private so that instances come only from obtain.
 */
class CanvasManager private constructor(
    private val activity: FinAppHomeActivity
) {

    private val canvasMap = hashMapOf<String, View>()
    private val gameCanvasMap = hashMapOf<String, Any>()

    /**
     * Clearing both maps on destroy drops the references to views tied to the finished activity.
     */
    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    private fun getGameCanvas(canvasId: String): Any {
        // The first game canvas is the main on-screen view, later ones are off-screen
        if (gameCanvasMap.isEmpty()){
            return AppContext[activity].getMainCanvasView().apply {
                this.tag = canvasId
                gameCanvasMap[canvasId] = this
            }
        }
        // getOrPut makes repeated requests for the same id return the same off-screen instance.
        return gameCanvasMap.getOrPut(canvasId) {
            OffScreenCanvasV8(canvasId, activity)
        }
    }

    fun createCanvas(canvasId: String, type: String?): View {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        if ("webgl".equals(type, true)) {

            TODO("createCanvas for webgl is not supported yet")
        } else {
            val canvas = Canvas2DView(activity)
            canvas.tag = canvasId
            canvasMap[canvasId] = canvas
            return canvas
        }
    }

    fun destroyCanvas(canvasId: String) {
        canvasMap.remove(canvasId)?.let {
            if (it is Canvas2DView) {
                // Only Canvas2DView entries have their context released; an unknown id does
                // nothing.
                it.canvasContext.release()
            }
        }
    }

    fun getCanvas(canvasId: String): Any {
        // In game apps this never reads canvasMap; otherwise the !! throws for an unknown id, and
        // the value must implement ICanvas.
        if (activity.getAppContext().finAppInfo.isGame){
            return getGameCanvas(canvasId)
        }
        FLog.d(TAG, "getCanvas canvasId=$canvasId")
        return canvasMap[canvasId]!! as ICanvas
    }

    companion object {
        private const val TAG = "CanvasManager"

        private val canvasManagerCache = hashMapOf<String, CanvasManager>()
        /**
         * The first call for an activity creates and caches the manager; later calls return the
         * cached one.
         */
        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return InstanceCacheHelper.getOrCreate(activity, canvasManagerCache) {
                CanvasManager(it)
            }
        }
    }
}
