/*
 * Connects a same-layer embedded widget to a native live-player view. On construction it parses
 * the "data" param, marks it same-layer and, on the UI thread, asks the page web view to show the
 * live player. It then looks up the view stored under the native view id in the page's live player
 * container. Widget surface callbacks store the surface and, on the UI thread, hand it to that
 * view or remove it. The view and the surface can arrive in either order, so applySurface runs
 * from both paths and acts only once both are present.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePlayerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget) {

    private val livePlayerContainer by lazy {
        pageCore.livePlayerContainer
    }
    private var showParams: ShowNativeViewParams? = null
    private var rendererView: IRendererView? = null
    private var surface: Surface? = null

    init {
        initLivePlayer()
    }

    private fun initLivePlayer() {
        FLog.d(TAG, "initLivePlayer   params=${params} ")
        val data = params.get("data")

        // Blank or absent data leaves showParams null, so getWidgetId returns null and no view is
        // ever bound.
        if (data != null && !data.isBlank()) {
            showParams = try {
                gSon.fromJson(data, ShowNativeViewParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            showParams?.apply {
                isSameLayer = true
            }
            pageCore.activity.runOnUiThread {
                pageCore.invokeEvent(
                    pageCore.pageWebView,
                    "showLivePlayer",
                    gSon.toJson(showParams),
                    null
                )
                showParams?.apply {
                    // The lookup runs after invokeEvent in the same UI task. If nothing under that
                    // id implements IRendererView, rendererView stays null and every later surface
                    // callback has no effect.
                    val any = livePlayerContainer.livePlayerViews[nativeViewId]
                    if (any == null || any !is IRendererView) {
                        FLog.e(TAG, "live-player  view no implement IRendererView .")
                        return@runOnUiThread
                    }
                    rendererView = any
                    applySurface()
                }
            }
        }
    }

    override fun getWidgetId(): String? {
        return showParams?.nativeViewId
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        FLog.d(
            TAG,
            "onRectChanged  rectWidth=${rect?.width()} ;rectHeight=${rect?.height()}"
        )
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // A null surface is ignored and leaves any earlier surface stored.
        this.surface = surface ?: return

        pageCore.activity.runOnUiThread {
            applySurface()
        }
    }


    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // Only this null check uses the argument. destroySurface receives the surface stored by
        // onSurfaceCreated, and that field is not cleared afterwards.
        surface ?: return

        pageCore.activity.runOnUiThread {
            applySurface(true)
        }
    }


    private fun applySurface(destroy: Boolean = false) {
        val renderView = rendererView
        val surfaceInner = surface
        if (renderView != null && surfaceInner != null) {
            if (destroy) {
                renderView.destroySurface(surfaceInner)
            } else {
                renderView.setSurface(surfaceInner)
            }
        }
    }

    companion object {

        private const val TAG = "LivePlayerEmbeddedClient"

    }
}
