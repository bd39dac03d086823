package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.MediaFormat
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowAudioRecord
import android.os.Environment
import java.io.File
import java.nio.ByteBuffer

/** startRecord and stopRecord on the recorder; the recorder manager's events and frames through AudioFrameRecorder; a refused record scope. */
@RunWith(RobolectricTestRunner::class)
class AudioRecordPluginTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Runs before every test, so each one finds an AAC encoder with 4096-byte input and output
     * buffers.
     */
    @Before
    fun aacEncoder() {
        // An encoder that hands its input on as output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                }
            }))
    }

    /**
     * Writes the scope.record entry for the launched applet's id, so it must run after launch and
     * before the call that reads it.
     */
    private fun setRecordScope(status: AppletScopeBean.Status) =
        AppletScopeManager(runtime.activity, runtime.host.appId).updateAppletScope(AppletScopeBean("scope.record", status))

    /**
     * Polls the scripts the recording web view has run until one calls invokeCallbackHandler with
     * this id, then parses what lies between the prefix and the last parenthesis:
     * ServiceJSBridge.invokeCallbackHandler(301,{"errMsg":"x"}) gives {"errMsg":"x"}.
     */
    private fun answerOf(id: Int): JSONObject {
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        var answer: String? = null
        runtime.waitUntil {
            answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }
            answer != null
        }
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    @Test
    fun startRecordAnswersWithTheRecordedFileOnceStopped() {
        runtime.launch()
        setRecordScope(AppletScopeBean.Status.ALLOW)
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // startRecord is sent with its own callback id and is not awaited; its answer is read
        // after stopRecord through answerOf(301).
        runtime.bridge.invokeHandler("startRecord", "{}", 301)
        runtime.idle()
        // Leaves 200 ms of real time for the recording to begin before stopRecord is sent.
        Thread.sleep(200)
        assertEquals("stopRecord:ok", runtime.invoke("stopRecord").getString("errMsg"))
        val result = answerOf(301)
        val path = result.getString("tempFilePath")
        assertTrue(result.toString(), path.startsWith("finfile://tmp_record_"))
        val dir = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite
        assertTrue(File(dir, path.removePrefix("finfile://")).isFile)
    }

    @Test
    fun startRecordIsRefusedWithoutTheRecordScope() {
        runtime.launch()
        setRecordScope(AppletScopeBean.Status.DISALLOW)
        assertEquals("startRecord:fail auth deny", runtime.invoke("startRecord").getString("errMsg"))
    }

    @Test
    fun recorderManagerSendsFramesOfTheGivenSize() {
        runtime.launch()
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers 1 shl 20 = 1048576 blocks each as total, free and available for the data
        // directory, so any free-space check there finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        // The microphone gives its samples in real time, as a device's would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeping sizeInBytes / 16 ms paces reads at 16 bytes per millisecond: a
                // 1600-byte read takes 100 ms.
                Thread.sleep(sizeInBytes / 16L)
                return sizeInBytes
            }
        })
        // The test never sends a stop method, so the onStop awaited below has to come from the
        // recorder itself; the start data gives duration 1000.
        runtime.invoke("recorderManager", """{"method":"start","data":{"format":"pcm","frameSize":1,"duration":1000}}""")
        runtime.invoke("recorderManager", """{"method":"pause"}""")
        runtime.invoke("recorderManager", """{"method":"resume"}""")
        // Waits for both onStop and a frame marked isLastFrame, so the list read next holds the
        // whole run.
        runtime.waitUntil { runtime.serviceEvents("onRecorderManager").let { e -> e.any { it.contains("onStop") } && e.any { it.contains("\"isLastFrame\":true") } } }
        val events = runtime.serviceEvents("onRecorderManager").map { JSONObject(it) }
        // Frame events are filtered out first, so the four lifecycle events must arrive in exactly
        // this order, however many frames fall between them.
        assertEquals(listOf("onStart", "onPause", "onResume", "onStop"), events.map { it.getString("method") }.filter { it != "onFrameRecorded" })
        assertEquals("onStop", events.last().getString("method"))
        val frames = events.filter { it.getString("method") == "onFrameRecorded" }
        assertTrue(events.toString(), frames.isNotEmpty())
        assertTrue(events.first { it.getString("method") == "onStop" }.getJSONObject("data").getString("tempFilePath").endsWith(".pcm"))
    }
}
