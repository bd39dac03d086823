/*
 * Binds a live-pusher view to a same-layer embedded widget surface. At construction it parses the
 * widget's "data" JSON into ShowNativeViewParams, marks it as same-layer and, on the UI thread,
 * fires a "showLivePusher" event to the page before looking the created view up in the page's
 * LivePusherContainer. The renderer view and the widget's Surface arrive on separate paths, so
 * applySurface runs from both and binds only once both are present. Surface teardown goes through
 * the same method with destroy set.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherContainer
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePusherEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    EmbeddedWidgetClient(pageCore, params, widget) {

    /**
     * Resolved from pageCore on first read, which happens on the UI thread inside initLivePusher's
     * posted block, through the livePusherContainer getter.
     */
    private val livePusherContainerLazy: LivePusherContainer by lazy {
        pageCore.livePusherContainer
    }

    private var rendererView: IRendererView? = null

    private var surface: Surface? = null

    private var nativeViewParams: ShowNativeViewParams? = null

    init {
        initLivePusher()
    }

    private fun initLivePusher() {

        FLog.d(TAG, "initLivePusher   params=$params ")

        // A missing or blank "data" entry skips all setup, so getWidgetId stays null and no view
        // is ever bound.
        params["data"]?.takeIf { !it.isNullOrBlank() }?.let { strData ->

            val showNativeViewParams = try {
                gSon.fromJson(strData, ShowNativeViewParams::class.java);
            } catch (e: Exception) {
                e.printStackTrace()
                // A parse failure returns from initLivePusher, with the same result as missing
                // data.
                return
            }

            nativeViewParams = showNativeViewParams
            showNativeViewParams?.isSameLayer=true

            pageCore.activity.runOnUiThread {

                // The view is looked up only after this event is dispatched in the same block, so
                // lookup depends on the event having created the view by nativeViewId.
                pageCore.invokeEvent(pageCore.pageWebView, "showLivePusher", gSon.toJson(nativeViewParams), null)

                nativeViewParams?.let {
                    val view = livePusherContainer.livePusherViews[it.nativeViewId]
                    if (view is IRendererView) {
                        rendererView = view
                        // Binds now only if onSurfaceCreated already stored a surface; otherwise
                        // onSurfaceCreated does it later.
                        applySurface(false)
                    } else {
                        FLog.e(TAG, "live-pusher  view no implement IRendererView .")
                    }
                }


            }

        }
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect);

        FLog.d(
            TAG,
            "onRectChanged  rectWidth=" + rect?.width() + " ;rectHeight=" + rect?.height()
        );
    }

    override fun getWidgetId(): String? {
        return nativeViewParams?.nativeViewId
    }


    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surface?.let {
            this.surface = it
            pageCore.activity.runOnUiThread {
                applySurface(false)
            }
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        surface?.let {
            pageCore.activity.runOnUiThread {
                // applySurface destroys the stored surface field, not the argument passed here.
                applySurface(true)
            }
        }
    }

    private val livePusherContainer: LivePusherContainer
        get() = livePusherContainerLazy

    /**
     * Does nothing unless both rendererView and surface are set, so whichever of the view lookup
     * and onSurfaceCreated finishes second performs the binding.
     */
    private fun applySurface(destroy: Boolean) {
        rendererView?.let { renderView ->
            surface?.let { s ->
                if (destroy) {
                    renderView.destroySurface(s) // 释放 surface
                } else {
                    renderView.setSurface(s) // 绑定渲染面板
                }
            }
        }
    }

    companion object {
        private const val TAG = "LivePusherEmbeddedClient"
    }
}
