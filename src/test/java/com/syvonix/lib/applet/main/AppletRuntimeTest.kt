package com.syvonix.lib.applet.main

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The applet screen: launch, pages, the service's bridge and a failed launch. */
@RunWith(RobolectricTestRunner::class)
class AppletRuntimeTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun opensTheFirstPageOfTheDownloadedPackage() {
        runtime.launch()
        val host = runtime.host
        assertEquals("pages/index/index", host.pageView?.pagePath)
        assertTrue(File(host.appConfig.getMiniAppSourcePath(runtime.activity), "pages/detail/detail.html").isFile)
        assertEquals("pages/index/index", JSONObject(runtime.serviceEvents("onAppRoute").single()).getString("path"))
        assertTrue(host.getAppletLoader().getLoadTask().isCompleted())
    }

    @Test
    fun routesSyncAndAsyncCallsToTheirApiClassAndBack() {
        runtime.launch()
        assertEquals("setStorage:ok", runtime.invoke("setStorage", """{"key":"k","data":"v"}""").getString("errMsg"))
        assertEquals("v", runtime.invoke("getStorageSync", """{"key":"k"}""").getString("data"))
    }

    @Test
    fun navigatesBetweenPages() {
        runtime.launch()
        runtime.invoke("navigateTo", """{"url":"/pages/detail/detail"}""")
        val pages = runtime.host.getPageStack()!!.pages
        assertEquals(listOf("pages/index/index", "pages/detail/detail"), pages.map { it.pagePath })
        runtime.invoke("navigateBack", "{}")
        assertEquals(listOf("pages/index/index"), pages.map { it.pagePath })
    }

    @Test
    fun showsTheScreensOwnBarWithoutThePlatformsActionBar() {
        runtime.launch(ready = false)
        assertNull(runtime.activity.actionBar)
        val app = runtime.activity.application
        val screens = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        assertEquals(emptyList<String>(), screens.filter { it.theme != android.R.style.Theme_Material_Light_NoActionBar }.map { it.name })
    }

    @Test
    fun showsTheFailureOfALaunch() {
        File(runtime.dataDir, "applets/demo").deleteRecursively()
        runtime.launch(ready = false)
        val failure = runtime.host.loadingPage.failureLayout
        runtime.waitUntil { failure.visibility == View.VISIBLE }
        val texts = (0 until (failure as ViewGroup).childCount).map { (failure.getChildAt(it) as TextView).text.toString() }
        assertTrue(texts.toString(), texts.any { it.endsWith(")") && it.contains("(") })
    }
}
