/*
 * Exercises cover views inserted through a page's bridge with runtime.pageInvoke, checking the
 * errMsg answers, the views found by their viewId tag under pageCore, and the scripts
 * RecordingWebView records as sent to the page. The text test runs insert, update, tap and remove
 * in that order and holds one view reference throughout. The image test writes a PNG into the
 * applet's temp directory and waits for the load event carrying the bitmap's width.
 */
package com.syvonix.lib.applet.cover

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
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
import java.io.File

/** Cover views of a page: text covers in a scroll cover, their updates, taps and removal. */
@RunWith(RobolectricTestRunner::class)
class CoverTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Depth-first search that answers the text of the first TextView it meets, so it works whether
     * the view tagged with the viewId is a TextView or a group wrapping one; answers null when
     * there is none.
     */
    private fun textOf(view: View): String? = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textOf(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun insertsUpdatesTapsAndRemovesTextCovers() {
        runtime.launch()
        // Shared position fragment spliced into both JSON bodies; the text cover also names s1 as
        // parentId, so it goes inside the scroll cover inserted first.
        val position = """"position":{"left":0,"top":0,"width":100,"height":40}"""
        assertEquals("insertScrollView:ok", runtime.pageInvoke("insertScrollView", """{"viewId":"s1",$position}""").getString("errMsg"))
        val text = """{"viewId":"t1","parentId":"s1",$position,"label":{"content":"hello"}}"""
        assertEquals("insertTextView:ok", runtime.pageInvoke("insertTextView", text).getString("errMsg"))
        val pageCore = runtime.host.pageView!!.pageCore
        // Looked up once and reused after the update, so the second text check proves the update
        // changes this same view rather than replacing it.
        val cover = pageCore.findViewWithTag<View>("t1")
        assertEquals("hello", textOf(cover))
        runtime.pageInvoke("updateTextView", """{"viewId":"t1","label":{"content":"bye"}}""")
        assertEquals("bye", textOf(cover))
        val now = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same time and point; 5,5 lies inside the 100 by 40 cover, and
        // idle lets the posted tap script run before the check.
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        runtime.idle()
        // The tap reaches the page as a custom_event_onCoverViewTapEvent script that names t1.
        assertTrue(RecordingWebView.scripts.any { it.contains("custom_event_onCoverViewTapEvent") && it.contains("t1") })
        assertEquals("removeTextView:ok", runtime.pageInvoke("removeTextView", """{"viewId":"t1"}""").getString("errMsg"))
        // After removal, no view under pageCore carries the tag.
        assertEquals(null, pageCore.findViewWithTag<View>("t1"))
    }

    @Test
    fun anImageCoverLoadsAnAppletFile() {
        runtime.launch()
        val dir = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite
        // An 8 by 6 PNG; the load event is matched on width 8, which comes from the decoded bitmap
        // and not from the 40 by 30 position.
        File(dir, "tmp_cover.png").outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = """{"viewId":"i1","position":{"left":0,"top":0,"width":40,"height":30},"url":"finfile://tmp_cover.png"}"""
        assertEquals("insertImageView:ok", runtime.pageInvoke("insertImageView", image).getString("errMsg"))
        // Polled with waitUntil because the load event arrives after insertImageView has already
        // answered ok.
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains("custom_event_onCoverImageViewLoad") && it.contains("\"width\":8") } }
    }
}
