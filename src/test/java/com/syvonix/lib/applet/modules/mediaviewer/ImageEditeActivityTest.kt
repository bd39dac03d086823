package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** cropImage and editImage: the edit screen opened with the SDK's intent crops and rotates, and the applet gets the finfile:// path. */
@RunWith(RobolectricTestRunner::class)
class ImageEditeActivityTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Computed again on each read from runtime.activity and the host's app config. Each test reads
     * it only after runtime.launch().
     */
    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite

    /** Starts the API, runs the edit screen on the intent it started with the clicks given, hands its result back. */
    private fun edit(event: String, params: String, clicks: List<Int>): Pair<JSONObject, android.content.Intent> {
        File(tempDir, "tmp_src.png").outputStream().use {
            // The picture is 400x300, wider than it is tall, so a quarter turn shows up as height
            // exceeding width.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Callback id 77 is what ties the recorded answer script to this call.
        runtime.bridge.invokeHandler(event, params, 77)
        runtime.idle()
        // The editor is built from the SDK's own intent, so the extras it reads are the ones the
        // SDK actually sends.
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(ImageEditeActivity::class.java, started.intent).setup().get()
        clicks.forEach {
            editor.findViewById<View>(it).performClick()
            // Advances the main looper by 100 ms after each click, so posted work settles before
            // the next click.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        val shadow = shadowOf(editor)
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // Delivers the editor's result to the applet activity, as the framework would when the
        // editor returns.
        shadowOf(runtime.activity).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        val prefix = "ServiceJSBridge.invokeCallbackHandler(77,"
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains(prefix) } }
        val answer = RecordingWebView.scripts.first { it.contains(prefix) }
        // The script looks like ServiceJSBridge.invokeCallbackHandler(77,{...}). Cutting off the
        // prefix and the last ")" leaves the JSON answer. The editor's result intent is returned
        // next to it.
        return JSONObject(answer.substringAfter(prefix).substringBeforeLast(")")) to shadow.resultIntent
    }

    @Test
    fun cropImageReturnsTheCroppedFileInTheTempDir() {
        runtime.launch()
        // A cropScale of "1:1" asks for a square crop, which is why the checks below expect width
        // to equal height.
        val (result, data) = edit("cropImage", """{"src":"finfile://tmp_src.png","cropScale":"1:1"}""", listOf(R.id.iv_done))
        val path = result.getString("tempFilePath")
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".jpg"))
        val file = File(tempDir, path.removePrefix("finfile://"))
        assertEquals(file.absolutePath, data.getStringExtra(ImageEditeActivity.EXTRA_FILE_ABSOLUTE_PATH))
        val width = data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_WITH, 0)
        assertTrue(width > 0)
        assertEquals(width, data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_HEIGHT, 0))
        // The width reported in the extras must match the width of the saved file.
        assertEquals(width, BitmapFactory.decodeFile(file.absolutePath).width)
    }

    @Test
    fun editImageRotatesBeforeSaving() {
        runtime.launch()
        val (result, data) = edit("editImage", """{"src":"finfile://tmp_src.png"}""",
            listOf(R.id.iv_edit, R.id.iv_rotate, R.id.iv_done, R.id.tv_done))
        assertTrue(result.getString("tempFilePath").startsWith("finfile://tmp_"))
        // A quarter turn makes the 400x300 picture stand upright.
        assertTrue(data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_HEIGHT, 0) > data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_WITH, 0))
    }

    @Test
    fun editImageSavesTheConfirmedCropAfterALaterEditIsCancelled() {
        runtime.launch()
        // The first edit is rotated and confirmed. The second is rotated again and then cancelled
        // before saving. If the second turn were kept, two quarter turns would give back a wide
        // picture, so the height check tells the two cases apart.
        val (_, data) = edit("editImage", """{"src":"finfile://tmp_src.png"}""",
            listOf(R.id.iv_edit, R.id.iv_rotate, R.id.iv_done, R.id.iv_edit, R.id.iv_rotate, R.id.iv_cancel, R.id.tv_done))
        // The preview shows the upright crop confirmed first; the cancelled edit changes nothing.
        assertTrue(data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_HEIGHT, 0) > data.getIntExtra(ImageEditeActivity.EXTRA_IMAGE_WITH, 0))
    }
}
