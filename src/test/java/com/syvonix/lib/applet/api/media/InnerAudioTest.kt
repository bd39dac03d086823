/*
 * Robolectric tests that drive audio playback in two ways: through the applet bridge with
 * runtime.invoke, and directly on an InnerAudioContextManager whose owner records every state
 * change. Voice files are written into the applet's temp dir and registered with
 * ShadowMediaPlayer, so the shadow player knows their duration without decoding any content. The
 * tests reach the private player field, and the module's lazily created manager, by reflection to
 * check the real playback state. Each test launches the runtime first and idles the main looper
 * after calls whose effects are posted, so the player state and event order are settled before the
 * assertions run.
 */
package com.syvonix.lib.applet.api.media

import android.media.MediaPlayer
import android.os.Looper
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** playVoice, pauseVoice, stopVoice and innerAudio through the bridge; the audio contexts' play, pause, seek, stop and events. */
@RunWith(RobolectricTestRunner::class)
class InnerAudioTest {

    @get:Rule
    val runtime = AppletRuntime()

    /** A voice file in the applet's temp dir, known to the shadow MediaPlayer with its duration. */
    private fun voice(name: String, durationMs: Int = 2000): File {
        val dir = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite
        return File(dir, name).apply {
            // The sixteen zero bytes only make the file exist; the shadow player takes its
            // duration from the MediaInfo registered next, not from the content.
            writeBytes(ByteArray(16))
            // The second MediaInfo argument is the preparation delay, so zero lets preparing
            // finish without any simulated wait.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(absolutePath), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        }
    }

    /**
     * The player is private, so reflection is the only way in, and renaming that field breaks
     * every test that uses this helper.
     */
    private fun player(context: InnerAudioContext?): MediaPlayer? =
        InnerAudioContext::class.java.getDeclaredField("player").apply { isAccessible = true }.get(context) as MediaPlayer?

    @Test
    fun playPauseAndStopAVoiceThroughTheBridge() {
        runtime.launch()
        val file = voice("tmp_voice.mp3")
        assertEquals("playVoice:ok", runtime.invoke("playVoice", """{"filePath":"finfile://tmp_voice.mp3","duration":2000}""").getString("errMsg"))
        // Preparing and starting are posted to the main looper, so isPlaying would still be false
        // without this idle.
        runtime.idle()
        // The module is taken from the api manager's private apis map under "playVoice", so the
        // same instance serves pauseVoice and stopVoice.
        val module = runtime.host.getAppAnyComponent().getApiManager().let {
            val apis = it.javaClass.getDeclaredField("apis").apply { isAccessible = true }.get(it) as Map<*, *>
            apis["playVoice"] as InnerAudioModule
        }
        // The manager is held by a Kotlin lazy delegate, so the field carries the $delegate suffix
        // and the manager is read through Lazy.value.
        val manager = InnerAudioModule::class.java.getDeclaredField("innerAudioContextManager\$delegate")
            .apply { isAccessible = true }.get(module).let { (it as Lazy<*>).value as InnerAudioContextManager }
        val context = manager.getContextById(file.absolutePath)
        assertTrue(player(context)!!.isPlaying)

        assertEquals("pauseVoice:ok", runtime.invoke("pauseVoice").getString("errMsg"))
        assertFalse(player(context)!!.isPlaying)

        assertEquals("stopVoice:ok", runtime.invoke("stopVoice").getString("errMsg"))
        // Stopping removes the context, so a second stopVoice has no voice left to act on and
        // fails.
        assertEquals(null, manager.getContextById(file.absolutePath))
        assertTrue(runtime.invoke("stopVoice").getString("errMsg").startsWith("stopVoice:fail"))
    }

    @Test
    fun playVoiceRefusesAMissingDurationOrANetworkPath() {
        runtime.launch()
        voice("tmp_voice.mp3")
        // The file exists, so only the missing duration can cause this refusal.
        assertEquals("playVoice:fail duration invalid",
            runtime.invoke("playVoice", """{"filePath":"finfile://tmp_voice.mp3"}""").getString("errMsg"))
        assertTrue(runtime.invoke("playVoice", """{"filePath":"https://x.test/a.mp3","duration":5}""")
            .getString("errMsg").startsWith("playVoice:fail"))
    }

    @Test
    fun contextsPlaySeekPauseStopAndTellTheirOwner() {
        runtime.launch()
        val file = voice("tmp_song.mp3", 1000)
        val events = mutableListOf<String>()
        val manager = InnerAudioContextManager(object : AudioContextOwner {
            override fun onAudioStateChanged(audioId: String, state: String, data: JSONObject?) {
                events.add("$audioId:$state" + (data?.let { " $it" } ?: ""))
            }
        }, runtime.host)
        // "a" is the id that every later manager call and every recorded event uses.
        manager.addContext("a", file.absolutePath, 0.0, false, false, 1f, 1f)
        manager.play("a")
        runtime.idle()
        manager.seek("a", 0.5)
        runtime.idle()
        manager.pause("a")
        manager.play("a")
        // Advancing the clock two seconds runs past the 1000 ms duration, so the shadow player
        // completes and the owner hears "ended"; the play that follows starts the sound again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        manager.play("a")
        runtime.idle()
        manager.remove("a")

        // The 1000 ms registered in voice() is reported as {"duration":1} with canplay.
        assertEquals(listOf("a:canplay {\"duration\":1}", "a:play", "a:seeking", "a:seeked", "a:pause", "a:play",
            "a:ended", "a:play", "a:stop"), events)
        assertEquals(null, manager.getContextById("a"))
    }

    @Test
    fun innerAudioRunsAContextThroughTheBridgeAndTellsTheService() {
        runtime.launch()
        voice("tmp_song.mp3", 1000)
        val create = """{"method":"create","audioId":"a","src":"finfile://tmp_song.mp3"}"""
        assertEquals("innerAudio:ok", runtime.invoke("innerAudio", create).getString("errMsg"))
        // Every method gets the same params; only seek uses position.
        for (method in listOf("play", "seek", "pause", "stop", "destroy")) {
            runtime.invoke("innerAudio", """{"method":"$method","audioId":"a","position":0.5}""")
        }
        // destroy adds no state of its own here, so stop is the last event the service receives.
        assertEquals(listOf("canplay", "play", "seeking", "seeked", "pause", "stop"),
            runtime.serviceEvents("onInnerAudio").map { JSONObject(it).getString("state") })
    }
}
