package com.syvonix.lib.applet.webview

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.tbs.TbsManager
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Pages on the X5 engine once its core is installed from the config's core url. */
@RunWith(RobolectricTestRunner::class)
class X5PathTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun opensPagesThroughTheX5WebViewOnceItsCoreIsInstalled() {
        listOf("armeabi", "arm64-v8a").forEach { File(runtime.dataDir, "tbs/${it}_release.tbs").apply { parentFile!!.mkdirs() }.writeText("core") }
        val config = FinAppClient.finAppConfig!!.apply {
            isUseLocalTbsCore = true
            tbsCoreUrl = "${runtime.apiServer}/files/tbs/"
        }
        val context = RuntimeEnvironment.getApplication()
        assertFalse(TbsChecker.canUseTbsWithX5(context, config.isDisableTbs, null))
        var initialised: Boolean? = null
        TbsManager(context).initTbs(config, object : TbsManager.InitCallback {
            override fun onDisabled() {}
            override fun onDownloadProgress(progress: Int) {}
            override fun onDownloadFinished(isSuccess: Boolean) {}
            override fun onInstallFinished() {}
            override fun onViewInitFinished(isInitSuccess: Boolean) {
                initialised = isInitSuccess
            }
        })
        runtime.waitUntil { initialised != null }
        assertEquals(true, initialised)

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
