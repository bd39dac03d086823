/*
 * Walks the feedback screens from the menu to the success screen. Each screen starts the next one,
 * and the test pops that started intent from the application shadow and builds the next activity
 * from it with Robolectric. Sent feedback is read back as JSON files from the "feedback" folder in
 * the runtime's data directory. The first test checks the stored type, appId and description and
 * the following success screen. The second checks that a description under ten characters sends
 * nothing and starts no screen.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.startFeedBackAppletActivity
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The feedback screens: menu, type list, form sent to the store, success screen. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * nextStartedActivity removes the intent it returns, so successive calls yield the screens in
     * the order they were started.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * listFiles gives null while the folder does not exist, so orEmpty returns an empty list until
     * something is sent. Each file is parsed as one JSON object.
     */
    private fun feedbacks() = File(runtime.dataDir, "feedback").listFiles()?.map { JSONObject(it.readText()) }.orEmpty()

    @Test
    fun sendsAFunctionProblemChosenFromTheMenuAndTheTypeList() {
        runtime.launch()
        runtime.activity.startFeedBackAppletActivity("demo")
        val menu = Robolectric.buildActivity(FeedBackAppletActivity::class.java, nextStarted()).setup().get()
        menu.findViewById<android.view.View>(R.id.ll_function_error).performClick()

        val types = Robolectric.buildActivity(FeedBackTypeListActivity::class.java, nextStarted()).setup().get()
        val list = types.findViewById<RecyclerView>(R.id.rv_question_types)
        // The RecyclerView creates its row views only after measure and layout, here at 1080x1920.
        // Without this, getChildAt would return null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Child 1 is the second row of the type list.
        list.getChildAt(1).performClick()

        val form = Robolectric.buildActivity(FeedBackSubmitActivity::class.java, nextStarted()).setup().get()
        form.findViewById<EditText>(R.id.et_content).setText("The page stays white after going back")
        form.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        // Sending finishes after the click returns, so the test waits for the file to appear.
        runtime.waitUntil { feedbacks().isNotEmpty() }

        val sent = feedbacks().single()
        // The type "dysfunction" results from choosing the function-error entry in the menu and
        // then the second row of the type list.
        assertEquals(listOf("dysfunction", "demo", "The page stays white after going back"),
            listOf(sent.getString("type"), sent.getString("appId"), sent.getString("desc")))
        // The success screen is started only after sending, so it is also waited for.
        runtime.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(FeedBackSubmitSuccessActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun keepsASuggestionShorterThanTenCharacters() {
        runtime.launch()
        runtime.activity.startFeedBackAppletActivity("demo")
        val menu = Robolectric.buildActivity(FeedBackAppletActivity::class.java, nextStarted()).setup().get()
        menu.findViewById<android.view.View>(R.id.ll_suggestion).performClick()
        val form = Robolectric.buildActivity(FeedBackSubmitActivity::class.java, nextStarted()).setup().get()
        // "too short" has nine characters, one under the ten this test requires.
        form.findViewById<EditText>(R.id.et_content).setText("too short")
        form.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        runtime.idle()
        // A fixed pause gives any send that might still happen time to write a file before the
        // test asserts that none exists.
        Thread.sleep(300)
        assertEquals(emptyList<JSONObject>(), feedbacks())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }
}
