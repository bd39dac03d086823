/*
 * Tests the native text editor a page opens through showKeyboard: an EmbeddedEditText laid over
 * the page, and the onKeyboardInput script sent back when its text changes. With type idcard, the
 * host's custom keyboard is also attached, and its key presses type into the same editor.
 */
package com.syvonix.lib.applet.input.editor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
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

/** Native inputs a page shows: the editor, its input events, and the ID-card keyboard. */
@RunWith(RobolectricTestRunner::class)
class InputTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Answers the one EmbeddedEditText among the editors layout's direct children; single() throws
     * if there is none or more than one.
     */
    private fun editText(): EmbeddedEditText {
        val layout = runtime.host.pageView!!.pageCore.textEditorManager.getTextEditorsLayout()
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<EmbeddedEditText>().single()
    }

    private val style = """"style":{"left":0,"top":100,"width":200,"height":40}"""

    @Test
    fun showsAnInputAndReportsWhatIsTyped() {
        runtime.launch()
        // showKeyboard answers the inputId it was given.
        assertEquals(7, runtime.pageInvoke("showKeyboard", """{"inputId":7,"value":"",$style}""").getInt("inputId"))
        val edit = editText()
        assertEquals(View.VISIBLE, edit.visibility)
        // Setting the text fires the input event; idle lets it reach the page as a script carrying
        // the new value.
        edit.setText("hi")
        runtime.idle()
        assertTrue(RecordingWebView.scripts.any { it.contains("onKeyboardInput") && it.contains("\"value\":\"hi\"") })
    }

    @Test
    fun typesWithTheIdCardKeyboard() {
        runtime.launch()
        runtime.pageInvoke("showKeyboard", """{"inputId":8,"type":"idcard","value":"",$style}""")
        // The idcard type attaches the custom keyboard to a parent; pressing b1 then bX types 1X
        // into the editor.
        val keyboard = runtime.host.getCustomKeyboard()
        assertTrue(keyboard.parent != null)
        keyboard.findViewById<TextView>(R.id.b1).performClick()
        keyboard.findViewById<TextView>(R.id.bX).performClick()
        runtime.idle()
        assertEquals("1X", editText().text.toString())
    }
}
