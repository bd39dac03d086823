/*
 * Shows, updates and hides native views through runtime.pageInvoke and looks them up in the page's
 * pageCore by tag. The first test uses the built-in "live-player" type. It checks that a container
 * tagged with the nativeViewId holds one child, that its top margin follows the style in
 * density-scaled pixels, and that hiding removes it. The second registers HostChartView by class
 * name under the type "host-chart". It checks that the view that class creates is added, and that
 * a view task is answered by its onInvokeNativeViewTask.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host app's own native view, named in its config for the type "host-chart". */
class HostChartView : INativeView {
    /**
     * The tag lets the test find this view in the page's hierarchy.
     */
    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View =
        View(context).apply { tag = "host-chart" }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {}

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {}

    /**
     * Answers with the "points" value from the task data under the key "drawn". The !! throws if
     * the data has no "points".
     */
    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, view: View, callback: INativeView.ICallback) =
        callback.onSuccess(mapOf("drawn" to params.data["points"]!!))
}

/** Native views a page shows over itself: show, move and hide. */
@RunWith(RobolectricTestRunner::class)
class NativeViewTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun showsMovesAndHidesANativeView() {
        runtime.launch()
        val show = runtime.pageInvoke("showNativeView", """{"nativeViewId":"n1","type":"live-player","style":{"width":100,"height":60,"left":0,"top":0}}""")
        assertEquals("showNativeView:ok", show.getString("errMsg"))
        val pageCore = runtime.host.pageView!!.pageCore
        val view = pageCore.findViewWithTag<View>("n1")
        // The container tagged "n1" holds exactly one child view.
        assertEquals(1, (view as FrameLayout).childCount)
        runtime.pageInvoke("updateNativeView", """{"nativeViewId":"n1","style":{"top":30}}""")
        // The style's top is scaled by the display density and truncated. For example, 30 at
        // density 1.5 gives a margin of 45 px.
        assertEquals((30 * runtime.activity.resources.displayMetrics.density).toInt(), (view.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals("hideNativeView:ok", runtime.pageInvoke("hideNativeView", """{"nativeViewId":"n1"}""").getString("errMsg"))
        assertNull(pageCore.findViewWithTag<View>("n1"))
    }

    @Test
    fun showsTheHostsOwnNativeViewType() {
        // Maps the type name to the class's name, and is set before runtime.launch().
        FinAppClient.finAppConfig!!.customNativeViewClasses = mapOf("host-chart" to HostChartView::class.java.name)
        runtime.launch()
        runtime.pageInvoke("showNativeView", """{"nativeViewId":"c1","type":"host-chart","style":{"width":100,"height":60}}""")
        // The !! fails the test if no view tagged "host-chart" was added.
        runtime.host.pageView!!.pageCore.findViewWithTag<View>("host-chart")!!
        val task = runtime.pageInvoke("invokeNativeViewTask", """{"nativeViewId":"c1","eventName":"draw","data":{"points":3}}""")
        // The page sent points 3, and HostChartView echoes it back as "drawn".
        assertEquals(3, task.getInt("drawn"))
    }
}
