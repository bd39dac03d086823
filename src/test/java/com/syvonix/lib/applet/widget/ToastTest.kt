package com.syvonix.lib.applet.widget

import android.view.View
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's toast and loading from the page's calls. */
@RunWith(RobolectricTestRunner::class)
class ToastTest {

    @get:Rule
    val runtime = AppletRuntime()

    private var callbackId = 1000

    /** Calls a component API from the page's script and answers its callback. */
    private fun pageInvoke(event: String, params: String): JSONObject {
        val page = AppletRuntime.findWebView(runtime.host.pageView!!)!!
        val id = ++callbackId
        (shadowOf(page).getJavascriptInterface("FinChatJSCore") as JSBridgeInterface).invokeHandler(event, params, id)
        val prefix = "PageJSBridge.invokeCallbackHandler($id,"
        var answer: String? = null
        runtime.waitUntil { answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }; answer != null }
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    @Test
    fun showsAndHidesToastAndLoading() {
        runtime.launch()
        val toast = runtime.host.pageView!!.pageCore.toastView
        assertEquals("showToast:ok", pageInvoke("showToast", """{"title":"Saved","icon":"none","duration":5000}""").getString("errMsg"))
        assertEquals(View.VISIBLE, toast.visibility)
        assertTrue(!toast.isLoading)
        pageInvoke("hideToast", "{}")
        assertEquals(View.GONE, toast.visibility)
        pageInvoke("showLoading", """{"title":"Wait"}""")
        assertTrue(toast.isLoading)
        pageInvoke("hideLoading", "{}")
        assertEquals(View.GONE, toast.visibility)
    }
}
