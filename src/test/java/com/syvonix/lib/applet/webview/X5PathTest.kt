package com.syvonix.lib.applet.webview

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Pages on the X5 engine once the SDK's init has installed its core from the config's core url. */
@RunWith(RobolectricTestRunner::class)
class X5PathTest {

    @get:Rule
    val runtime = AppletRuntime {
        listOf("armeabi", "arm64-v8a").forEach { abi -> File(it.dataDir, "tbs/${abi}_release.tbs").apply { parentFile!!.mkdirs() }.writeText("core") }
        isUseLocalTbsCore = true
        tbsCoreUrl = "${it.apiServer}/files/tbs/"
    }

    @Test
    fun opensPagesThroughTheX5WebViewOnceItsCoreIsInstalled() {
        val context = RuntimeEnvironment.getApplication()
        runtime.waitUntil { TbsChecker.canUseTbsWithX5(context, FinAppClient.finAppConfig!!.isDisableTbs, null) }

        runtime.launch()
        val page = runtime.host.pageView!!
        assertEquals("pages/index/index", page.pagePath)
        val pageWebView = findAppWebView(page)!!
        assertTrue(pageWebView.isTbsWebView())
        val inner = AppletRuntime.findWebView(page)!!
        assertTrue(inner.parent is com.tencent.smtt.sdk.WebView)
    }

    private fun findAppWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findAppWebView(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
