package com.syvonix.lib.applet.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * The client of one same-layer widget that the web view renders into a surface. While the widget
 * has a surface, the surface is kept in the page's EmbeddedWidgetManager under getWidgetId.
 */
abstract class EmbeddedWidgetClient(
    val pageCore: PageCore,
    val params: Map<String, String>,
    val widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    /**
     * The id the widget's surface is kept under; null keeps it nowhere.
     */
    open fun getWidgetId(): String? = null

    override fun onSurfaceCreated(surface: Surface?) {
        getWidgetId()?.let { pageCore.embeddedManager.setSurface(it, surface) }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        getWidgetId()?.let { pageCore.embeddedManager.setSurface(it, null) }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean = false

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onRequestRedraw() {
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    override fun onDestroy() {
    }
}
