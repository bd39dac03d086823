/*
 * Hosts an XComponent view inside an embedded web widget. Construction parses the widget's "data"
 * param, asks the registry for a handler on the UI thread, puts the handler's view in a
 * FrameLayout sized from the style, and announces the view id to the page. Drawing and touches
 * pass through that container. Surface destruction detaches the views and removes the handler,
 * which destroys the view.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.widget.embedded.EmbeddedWidgetBase
import com.syvonix.lib.applet.embedded.EmbeddedWidgetManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

internal class XComponentEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetBase(pageCore, params, widget) {

    /**
     * Created with the page activity; it is what gets drawn onto the widget canvas and what
     * receives forwarded touches.
     */
    private val container: FrameLayout by lazy { FrameLayout(pageCore.activity) }

    private val handlerRegistry: HandlerRegistry? = pageCore.appletXComponentManager
    private var handler: AppletXComponentHandler? = null
    private var xParams: XComponentParams? = null
    @Volatile
    private var drawn = false
    private var drawListener: ViewTreeObserver.OnDrawListener? = null

    init {
        initComponent()
    }

    private fun initComponent() {
        try {
            val data = getParams()["data"]
            FLog.d(TAG, "init data: $data")
            // Blank data, or params that fromJson cannot build, leave the client with no handler
            // or view, and getViewId then returns null.
            if (data == null || data.isBlank()) {
                return
            }
            this.xParams = XComponentParams.fromJson(
                data, getPageCore().host.finAppInfo, getPageCore().path
            ) ?: return
            // If called off the UI thread this block is posted and runs later, outside the
            // surrounding try, so its exceptions are not logged here.
            getActivity().runOnUiThread {
                // When createHandler returns null the apply block is skipped, so nothing is
                // registered, attached or published.
                handler = handlerRegistry?.createHandler(getPageCore().host.finAppConfig.appletXComponentHandlerClass)?.apply {
                    host = getPageCore().host
                    xParams = this@XComponentEmbeddedClient.xParams!!
                    xComponentView = createXComponent(xParams, getActivity())
                    // Registering under the component id lets onSurfaceDestroyed look the handler
                    // up again and destroy its view.
                    handlerRegistry?.putHandler(xParams.xComponentId, this)
                    // A view may have only one parent; addView below would throw if the old one
                    // were kept.
                    if (xComponentView.parent != null) {
                        FLog.e(TAG, "xComponent already has a parent, removing it from the old parent")
                        (xComponentView.parent as? ViewGroup)?.removeView(xComponentView)
                    }
                    // The listener is also kept in drawListener so onSurfaceDestroyed can detach
                    // it.
                    xComponentView.viewTreeObserver?.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                        override fun onDraw() {
                            // Alternates so that only every second draw triggers a redraw
                            if (drawn) {
                                drawn = false
                            } else {
                                redraw()
                                drawn = true
                            }
                        }
                    }.also { drawListener = it })
                    // Style sizes are treated as dp and converted to pixels for the layout params.
                    container.addView(xComponentView, FrameLayout.LayoutParams(
                        DisplayUtils.dp2px(getActivity(), xParams.style.width),
                        DisplayUtils.dp2px(getActivity(), xParams.style.height)
                    ))
                    getPageCore().xComponentContainer?.run {
                        addView(container)
                    }
                    // Sent last, once the view is in the container, with a payload such as
                    // {"viewId":"<id>"}.
                    publishViewId(xParams.xComponentId)
                }
            }
        } catch (e: Exception) {
            FLog.e(TAG, "init error: ${e.message}")
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        getMainHandler().postDelayed({
            redraw()
        }, 100)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        getActivity().runOnUiThread {
            // With no listener, whether init failed or cleanup already ran, the whole UI cleanup
            // is skipped.
            val listener = drawListener ?: return@runOnUiThread
            // Removing a listener from an observer that is no longer alive throws, hence the
            // isAlive check.
            container.viewTreeObserver.takeIf { it.isAlive }?.removeOnDrawListener(listener)
            drawListener = null
            container.removeAllViews()
            getPageCore().xComponentContainer?.removeView(container)
        }
        // When called off the UI thread this runs before the posted cleanup, so the view may be
        // destroyed before it is detached.
        xParams?.xComponentId?.run {
            handlerRegistry?.removeHandler(this)
        }
    }

    override fun getViewId(): String? {
        return xParams?.xComponentId
    }

    private fun publishViewId(viewId: String) {
        val event = EmbeddedWidgetManager.widgetReadyEventName(viewId)
        getPageCore().dispatchEvent(event, JSONObject()
                .put("viewId", viewId)
                .toString())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return container.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas, surface: Surface?) {
        // Clearing with CLEAR mode wipes the previous frame to transparent before the container
        // paints.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        container.draw(canvas)
    }

    companion object {
        private const val TAG = "XComponentEmbeddedClient"
    }
}
