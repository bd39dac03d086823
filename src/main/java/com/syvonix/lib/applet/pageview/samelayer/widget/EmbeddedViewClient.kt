/*
 * Renders a same-layer widget on the native side. Subclasses draw each frame through onDrawCanvas
 * and take touches through handleTouchEvent. The web engine's callbacks set and clear a shared
 * surface, and refresh draws only while that surface is valid. When the surface arrives,
 * onFrameUpdate draws the first frame; onRequestRedraw draws the later ones.
 */
package com.syvonix.lib.applet.pageview.samelayer.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * A same-layer widget drawn from a native view: each refresh draws onDrawCanvas into the widget's
 * surface, and touches go to handleTouchEvent. When the surface comes, onFrameUpdate starts the
 * drawing.
 */
abstract class EmbeddedViewClient(
    protected val pageCore: PageCore,
    protected val params: Map<String, String>,
    protected val widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    /**
     * Set by onSurfaceCreated and cleared on surface destruction or onDestroy. While it is null,
     * refresh does nothing.
     */
    private var surface: Surface? = null

    open fun getViewId(): String? = null

    /**
     * By default the widget is left transparent.
     */
    open fun onDrawCanvas(canvas: Canvas, surface: Surface?) {
        // CLEAR mode wipes every pixel, so the page shows through the widget.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    open fun handleTouchEvent(event: MotionEvent): Boolean = false

    open fun onFrameUpdate() {
        refresh()
    }

    fun refresh() {
        val surface = surface?.takeIf { it.isValid } ?: return
        val canvas = try {
            // lockCanvas can throw when the surface can no longer be drawn. That frame is then
            // skipped.
            surface.lockCanvas(null)
        } catch (e: Exception) {
            return
        }
        try {
            onDrawCanvas(canvas, surface)
        } finally {
            // The unlock runs even if onDrawCanvas throws. Without it, the surface would stay
            // locked.
            surface.unlockCanvasAndPost(canvas)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        onFrameUpdate()
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        this.surface = null
    }

    /**
     * A null event counts as not handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = event?.let { handleTouchEvent(it) } ?: false

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onRequestRedraw() {
        refresh()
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
