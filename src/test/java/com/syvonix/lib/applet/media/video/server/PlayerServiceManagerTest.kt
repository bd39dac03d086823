/*
 * Checks PlayerServiceManager with a bound PlayerService under Robolectric. bindPlayerService
 * creates the service and registers its binder for the bind intent. createPlayerContext then
 * delivers a BoundPlayer whose player runs on ShadowMediaPlayer, using media info registered per
 * file path. Contexts are keyed by appId, page id and player id, so obtainPlayerContext returns
 * the same object until destroyPlayerContext removes it. The tests cover direct playback controls,
 * a page-inserted video whose control click sends video events to the page, and leaving
 * picture-in-picture through the exitPictureInPicture API. Each test destroys the contexts it
 * created.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.player.BoundPlayer
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The player server: a page's player context from the bound PlayerService, playing on the platform MediaPlayer. */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceManagerTest {

    @get:Rule
    val runtime = AppletRuntime()

    /** The player service, bound when a player context is first asked for. */
    private fun bindPlayerService() {
        val app = runtime.activity.application
        PlayerServiceManager.playerBinder = null // a binder of an earlier test's service
        // setupService runs the service through its creation; its onBind result is what the shadow
        // application returns to a bindService call made with this exact intent.
        val service = Robolectric.setupService(PlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, PlayerService::class.java), ComponentName(app, PlayerService::class.java), service.onBind(null))
    }

    /** A player context of page 1 from the bound service, prepared on a 3 s video. */
    private fun preparedPlayer(): BoundPlayer {
        // Works only after runtime.launch(), since it reads runtime.host and the activity.
        val app = runtime.activity.application
        bindPlayerService()
        // The eight bytes only give a real path; ShadowMediaPlayer takes the 3000 ms duration from
        // the registered MediaInfo, with a preparation delay of 0, not from the file.
        val video = File(app.cacheDir, "movie.mp4").apply { writeBytes(ByteArray(8)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))

        var bound: BoundPlayer? = null
        // Page id 1 and player id video1 form the key; the callback may arrive later, so the
        // result is polled.
        PlayerServiceManager.createPlayerContext(runtime.host, 1, "video1") { bound = it }
        runtime.waitUntil { bound != null }
        assertTrue(PlayerServiceManager.isReady())
        val player = bound!!.player
        assertEquals("video1", player.playerId)

        player.setDataSource(video.absolutePath)
        // Preparation finishes on the looper, so idle() runs it before the player is handed back.
        player.prepareAsync()
        runtime.idle()
        return bound!!
    }

    @Test
    fun aPlayerContextFromTheServicePlaysPausesSeeksAndIsDestroyed() {
        runtime.launch()
        val bound = preparedPlayer()
        val player = bound.player
        // 3000 comes straight from the MediaInfo registered for this path.
        assertEquals(3000, player.duration)
        player.start()
        assertTrue(player.isPlaying)
        // The seek also completes on the looper; after idle the position reads 1500, the middle of
        // the 3000 ms clip.
        player.seekTo(1500)
        runtime.idle()
        assertEquals(1500, player.currentPosition)
        player.pause()
        assertTrue(player.isPaused)
        assertFalse(player.isPlaying)

        var again: BoundPlayer? = null
        // The lambda receives the existing context as its receiver; === proves no second context
        // was made for the same key.
        PlayerServiceManager.obtainPlayerContext(runtime.host.appId, 1, "video1") { again = this }
        assertTrue(again === bound)

        PlayerServiceManager.destroyPlayerContext(runtime.host.appId, 1, "video1")
        // After destroy, the same appId, page and id key finds nothing.
        assertNull(PlayerServiceManager.getPlayerContext(runtime.host.appId, 1, "video1"))
    }

    @Test
    fun aPagesVideoPlaysItsSrcFromItsOwnControlAndTheVideosEventsReachThePage() {
        runtime.launch()
        bindPlayerService()
        val video = runtime.host.appConfig.getLocalFile(runtime.activity, "finfile://usr/clip.mp4")
        video.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(8))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))

        val answer = runtime.pageInvoke("insertVideoPlayer", """{"videoPlayerId":"v2","src":"finfile://usr/clip.mp4"}""")
        assertEquals("insertVideoPlayer:ok", answer.getString("errMsg"))
        val pageCore = runtime.host.pageView!!.pageCore
        // This context is keyed by the page core's own id, not 1; the poll waits until it exists
        // and its player's state reads 3.
        runtime.waitUntil { PlayerServiceManager.getPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v2")?.player?.state == 3 }
        (pageCore.videoPlayerContainer.getPlayer("v2").controller as ViewGroup).getChildAt(0).performClick()
        // Three seconds of looper time outlast the 2000 ms clip, so play, time updates and the end
        // all fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val events = RecordingWebView.scripts.filter { it.contains("custom_event_onVideoEvent") }
        // The event name is the assertion message, so a failure names the missing event.
        listOf("onVideoPlay", "onVideoTimeUpdate", "onVideoEnded").forEach { name -> assertTrue(name, events.any { it.contains(name) }) }
        PlayerServiceManager.destroyPlayerContext(runtime.host.appId, pageCore.pageCoreId, "v2")
    }

    @Test
    fun aVideoInPictureInPictureLeavesItOnExitPictureInPicture() {
        runtime.launch()
        val bound = preparedPlayer()
        bound.player.start()
        // A 360x200 VideoPlayer is attached to content and bound, so entering picture-in-picture
        // has a page view to swap out.
        val pageView = VideoPlayer(runtime.activity)
        runtime.activity.findViewById<FrameLayout>(android.R.id.content).addView(pageView, FrameLayout.LayoutParams(360, 200))
        bound.setVideoPlayer(pageView)
        PlayerWindowManager.startVideoPipMode(runtime.host, 1, "video1", true)
        assertTrue(PlayerWindowManager.isVideoInPipMode(runtime.host))
        // While in picture-in-picture, the bound player shows on a view other than the page's.
        assertTrue(bound.videoPlayer !== pageView)

        // Calls the API through the applet bridge, as a script would.
        val result = runtime.invoke("exitPictureInPicture")
        assertEquals("exitPictureInPicture:ok", result.getString("errMsg"))
        assertFalse(PlayerWindowManager.isInPipMode(runtime.host))
        // Exiting restores the page's own view and leaves the player paused rather than playing.
        assertTrue(bound.videoPlayer === pageView)
        assertTrue(bound.player.isPaused)
        PlayerServiceManager.destroyPlayerContext(runtime.host.appId, 1, "video1")
    }
}
