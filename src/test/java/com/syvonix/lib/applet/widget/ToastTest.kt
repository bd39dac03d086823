/*
 * Drives the page's toast widget through page-side bridge calls and checks the view after each
 * call. showToast answers showToast:ok and leaves the view visible and not loading, and hideToast
 * hides it. showLoading puts the same view into its loading state, and hideLoading hides it again.
 */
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

    @Test
    fun showsAndHidesToastAndLoading() {
        runtime.launch()
        val toast = runtime.host.pageView!!.pageCore.toastView
        assertEquals("showToast:ok", runtime.pageInvoke("showToast", """{"title":"Saved","icon":"none","duration":5000}""").getString("errMsg"))
        assertEquals(View.VISIBLE, toast.visibility)
        assertTrue(!toast.isLoading)
        runtime.pageInvoke("hideToast", "{}")
        assertEquals(View.GONE, toast.visibility)
        // Loading reuses the toastView that showed the toast, so the same reference is checked for
        // both.
        runtime.pageInvoke("showLoading", """{"title":"Wait"}""")
        assertTrue(toast.isLoading)
        runtime.pageInvoke("hideLoading", "{}")
        assertEquals(View.GONE, toast.visibility)
    }
}
