package com.syvonix.lib.applet.pageview.widget.embedded

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * The native side of one same-layer widget in a page: it draws into the surface the web engine
 * hands it (redraw calls onDraw on the locked surface canvas) and takes the widget's touches.
 */
abstract class EmbeddedWidgetBase(
    private val pageCore: PageCore,
    private val params: Map<String, String>,
    private val widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var surface: Surface? = null

    fun getParams(): Map<String, String> = params

    fun getPageCore(): PageCore = pageCore

    fun getActivity(): Activity = pageCore.activity

    fun getMainHandler(): Handler = mainHandler

    open fun getViewId(): String? = null

    open fun onDraw(canvas: Canvas, surface: Surface?) {
    }

    /**
     * Draws one frame into the surface; nothing happens while there is none.
     */
    fun redraw() {
        val surface = surface?.takeIf { it.isValid } ?: return
        val canvas = try {
            surface.lockCanvas(null)
        } catch (e: Exception) {
            return
        }
        try {
            onDraw(canvas, surface)
        } finally {
            surface.unlockCanvasAndPost(canvas)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = false

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onRequestRedraw() {
        redraw()
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    override fun onDestroy() {
        surface = null
    }
}
