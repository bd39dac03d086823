/*
 * Tests keyboard accessories through the page bridge. Accessories are views in pageCore's
 * keyboardAccessoryLayout, tagged by their id and tied to an inputId. The tests cover insert,
 * update and remove with their errMsg answers, one accessory per input, covers placed inside an
 * accessory, and failures for an unknown id or input. They also check that the layout shows while
 * its input's editor has focus and hides when focus leaves.
 */
package com.syvonix.lib.applet.keyboard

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

/** The keyboard accessories of a page, from the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class KeyboardAccessoryTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Answers only errMsg, whose suffix is :ok or :fail.
     */
    private fun pageInvoke(event: String, params: String): String =
        runtime.pageInvoke(event, params).getString("errMsg")

    @Test
    fun insertsUpdatesAndRemovesAnAccessory() {
        runtime.launch()
        val layout = runtime.host.pageView!!.pageCore.keyboardAccessoryLayout
        assertEquals("insertKeyboardAccessory:ok", pageInvoke("insertKeyboardAccessory", """{"inputId":7,"id":"acc","hide":false}"""))
        // Held across the update so the hide flag is read from the same view.
        val view = layout.findViewWithTag<KeyboardAccessoryView>("acc")
        assertEquals(1, layout.childCount)
        assertEquals("updateKeyboardAccessory:ok", pageInvoke("updateKeyboardAccessory", """{"inputId":7,"id":"acc","hide":true}"""))
        // The update changes the view's params in place.
        assertTrue(view.params.hide)
        assertEquals("removeKeyboardAccessory:ok", pageInvoke("removeKeyboardAccessory", """{"inputId":7,"id":"acc"}"""))
        assertEquals(0, layout.childCount)
        // Removing the last accessory also hides the layout.
        assertEquals(View.GONE, layout.visibility)
    }

    @Test
    fun anotherAccessoryForTheSameInputReplacesTheFirst() {
        runtime.launch()
        val layout = runtime.host.pageView!!.pageCore.keyboardAccessoryLayout
        pageInvoke("insertKeyboardAccessory", """{"inputId":7,"id":"first"}""")
        // A second insert for input 7 with a different id replaces the first, leaving one child
        // tagged second.
        assertEquals("insertKeyboardAccessory:ok", pageInvoke("insertKeyboardAccessory", """{"inputId":7,"id":"second"}"""))
        assertEquals(1, layout.childCount)
        assertTrue(layout.findViewWithTag<View>("second") != null)
    }

    @Test
    fun putsACoverInItsAccessoryAndFailsOnAnUnknownOne() {
        runtime.launch()
        pageInvoke("insertKeyboardAccessory", """{"inputId":7,"id":"acc"}""")
        // parentId names the accessory, and inKeyboardAccessory makes the cover go into it instead
        // of into the page.
        val cover = """{"viewId":"t1","parentId":"acc","inKeyboardAccessory":true,"position":{"left":0,"top":0,"width":50,"height":20},"label":{"content":"ok"}}"""
        assertEquals("insertTextView:ok", pageInvoke("insertTextView", cover))
        val accessory = runtime.host.pageView!!.pageCore.keyboardAccessoryLayout.findViewWithTag<KeyboardAccessoryView>("acc")
        assertTrue(accessory.findViewWithTag<View>("t1") != null)
        // Update fails for an id unknown for the input; remove fails for an inputId that does not
        // match, even though acc exists.
        assertTrue(pageInvoke("updateKeyboardAccessory", """{"inputId":7,"id":"other"}""").startsWith("updateKeyboardAccessory:fail"))
        assertTrue(pageInvoke("removeKeyboardAccessory", """{"inputId":8,"id":"acc"}""").startsWith("removeKeyboardAccessory:fail"))
    }

    @Test
    fun showsWhileItsInputIsFocused() {
        runtime.launch()
        pageInvoke("insertKeyboardAccessory", """{"inputId":7,"id":"acc"}""")
        val pageCore = runtime.host.pageView!!.pageCore
        val view = pageCore.keyboardAccessoryLayout.findViewWithTag<KeyboardAccessoryView>("acc")
        // Opening the editor for input 7 shows both the layout and the accessory in it.
        runtime.pageInvoke("showKeyboard", """{"inputId":7,"value":"","style":{"left":0,"top":100,"width":200,"height":40}}""")
        assertEquals(View.VISIBLE, pageCore.keyboardAccessoryLayout.visibility)
        assertEquals(View.VISIBLE, view.visibility)
        // Clearing focus from the focused editor hides the layout; the check right after expects
        // this to happen at once.
        pageCore.textEditorManager.getTextEditorsLayout().findFocus().clearFocus()
        assertEquals(View.GONE, pageCore.keyboardAccessoryLayout.visibility)
    }
}
