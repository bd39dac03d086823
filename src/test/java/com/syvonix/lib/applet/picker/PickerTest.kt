/*
 * Opens pickers from the page's bridge without waiting for an answer, since the answer comes only
 * when the dialog closes. The test finds the dialog with ShadowDialog and clicks its confirm
 * button. It then reads the answer from the PageJSBridge.invokeCallbackHandler script that
 * RecordingWebView recorded for that call's id. The tests check a single picker's index and a
 * region picker's chosen positions.
 */
package com.syvonix.lib.applet.picker

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import org.robolectric.shadows.ShadowDialog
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

/** Pickers a page opens: a single picker and the region picker over the bundled region data. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Incremented before each call, so ids start at 1001 and each call gets its own id.
     */
    private var callbackId = 1000

    /** Calls from the page without waiting for the answer, which comes when the dialog closes. */
    private fun open(event: String, params: String): Int {
        val page = AppletRuntime.findWebView(runtime.host.pageView!!)!!
        (shadowOf(page).getJavascriptInterface("FinChatJSCore") as JSBridgeInterface).invokeHandler(event, params, ++callbackId)
        runtime.idle()
        return callbackId
    }

    private fun answer(id: Int): JSONObject {
        // The trailing comma keeps an id such as 100 from matching the script for 1001.
        val prefix = "PageJSBridge.invokeCallbackHandler($id,"
        val script = RecordingWebView.scripts.first { it.contains(prefix) }
        // The JSON is the text between the prefix and the last ")".
        return JSONObject(script.substringAfter(prefix).substringBeforeLast(")"))
    }

    /**
     * Searches depth first and returns the first TextView whose text matches exactly, or null.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun answersTheChosenIndexOfASinglePicker() {
        runtime.launch()
        val id = open("showPickerView", """{"array":["a","b","c"],"current":1}""")
        val dialog = ShadowDialog.getLatestDialog()
        // The confirm button is found by its text. The !! fails the test if no such view exists.
        findText(dialog.window!!.decorView, runtime.activity.getString(R.string.fin_applet_confirm))!!.performClick()
        runtime.idle()
        // Confirming without moving the wheel answers the starting index, 1.
        assertEquals(1, answer(id).getInt("index"))
    }

    @Test
    fun answersTheRegionChosenFromTheRegionData() {
        runtime.launch()
        // In region mode the empty arrays are filled from the bundled region data. The positions
        // [2,1,0] must come back unchanged.
        val id = open("showMultiPickerView", """{"mode":"region","array":[[],[],[]],"current":[2,1,0]}""")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        runtime.idle()
        val answer = answer(id)
        assertEquals(answer.toString(), "showMultiPickerView:ok", answer.getString("errMsg"))
        assertEquals("[2,1,0]", answer.getJSONArray("current").toString())
    }
}
