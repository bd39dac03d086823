/*
 * Drives a page's canvases through runtime.pageInvoke. The tests insert, resize and remove a
 * Canvas2DView, found by its canvasId tag in pageCore.canvasLayout. They draw, write and read
 * pixels, measure text and export the canvas to a temp file. They also insert a canvas of the new
 * API held by FinCanvasManager, and call a canvas that does not exist. Positions are given in dp
 * and checked in pixels scaled by the display density.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.util.Base64
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.view.NewCanvasView
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Canvases of a page: the layout's insert/update/remove and the calls on a canvas, from the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class CanvasTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Returns null before an insert and after a remove.
     */
    private fun canvas(): Canvas2DView? = runtime.host.pageView!!.pageCore.canvasLayout.findViewWithTag("c1")

    @Test
    fun insertsUpdatesAndRemovesACanvas() {
        runtime.launch()
        val position = """"position":{"left":10,"top":20,"width":100,"height":50}"""
        assertEquals("insertCanvas:ok", runtime.pageInvoke("insertCanvas", """{"canvasId":"c1",$position}""").getString("errMsg"))
        val density = runtime.activity.resources.displayMetrics.density
        // A width of 100 dp becomes 100 times the density, truncated to whole pixels.
        assertEquals((100 * density).toInt(), canvas()!!.layoutParams.width)
        runtime.pageInvoke("updateCanvas", """{"canvasId":"c1","position":{"width":60,"height":50}}""")
        assertEquals((60 * density).toInt(), canvas()!!.layoutParams.width)
        assertEquals("removeCanvas:ok", runtime.pageInvoke("removeCanvas", """{"canvasId":"c1"}""").getString("errMsg"))
        assertNull(canvas())
    }

    @Test
    fun drawsReadsWritesMeasuresAndExportsACanvas() {
        runtime.launch()
        runtime.pageInvoke("insertCanvas", """{"canvasId":"c1","position":{"left":0,"top":0,"width":20,"height":20}}""")
        // Lets layout run, so the canvas has a nonzero size before anything is drawn on it.
        runtime.idle()
        assertTrue(canvas()!!.width > 0)
        // Sets the fill style from an RGBA list and sets the font size.
        val actions = """[{"method":"setFillStyle","data":["normal",[255,0,0,255]]},{"method":"setFontSize","data":[16]}]"""
        assertEquals("drawCanvas:ok", runtime.pageInvoke("drawCanvas", """{"canvasId":"c1","actions":$actions}""").getString("errMsg"))
        // 2x2 pixels at 4 RGBA bytes each make 16 bytes. Bytes 0 and 3 of each pixel are -1, which
        // is 255 unsigned, so every pixel is opaque red. NO_WRAP keeps line breaks out of the JSON
        // string.
        val red = Base64.encodeToString(ByteArray(16) { if (it % 4 == 0 || it % 4 == 3) -1 else 0 }, Base64.NO_WRAP)
        val put = runtime.pageInvoke("canvasPutImageData", """{"canvasId":"c1","data":"$red","x":0,"y":0,"width":2,"height":2}""")
        assertEquals("canvasPutImageData:ok", put.getString("errMsg"))
        // Reading back the same 2x2 area must give width 2 and 16 bytes.
        val pixels = runtime.pageInvoke("canvasGetImageData", """{"canvasId":"c1","x":0,"y":0,"width":2,"height":2}""")
        assertEquals(2, pixels.getInt("width"))
        assertEquals(16, Base64.decode(pixels.getString("data"), Base64.DEFAULT).size)
        assertTrue(runtime.pageInvoke("measureText", """{"canvasId":"c1","text":"abc"}""").getDouble("width") > 0)
        val temp = runtime.pageInvoke("canvasToTempFilePath", """{"canvasId":"c1","fileType":"png"}""")
        // Turns the returned finfile path into a path on disk for the current applet.
        val path = AbsAppletDirProvider.convertFinFilePath(runtime.activity, runtime.host.appConfig, temp.getString("tempFilePath"), true)
        assertTrue(temp.toString(), File(path!!).length() > 0)
    }

    @Test
    fun insertsAndRemovesACanvasOfTheNewCanvasApi() {
        runtime.launch()
        // isNewCanvasSupported makes the canvas go to FinCanvasManager instead of the canvas
        // layout. The manager keeps it under its canvasId.
        val insert = """{"canvasId":"n1","isNewCanvasSupported":true,"position":{"width":30,"height":30}}"""
        assertEquals("insertCanvas:ok", runtime.pageInvoke("insertCanvas", insert).getString("errMsg"))
        val manager = FinCanvasManager.getManager(runtime.activity)
        assertTrue(manager.getCanvas("n1") is NewCanvasView)
        assertEquals("removeCanvas:ok", runtime.pageInvoke("removeCanvas", """{"canvasId":"n1"}""").getString("errMsg"))
        assertNull(manager.getCanvas("n1"))
    }

    @Test
    fun failsACallOnACanvasThatDoesNotExist() {
        runtime.launch()
        // An unknown canvasId must yield an errMsg starting with "drawCanvas:fail".
        val result = runtime.pageInvoke("drawCanvas", """{"canvasId":"missing","actions":[]}""")
        assertTrue(result.toString(), result.getString("errMsg").startsWith("drawCanvas:fail"))
    }
}
