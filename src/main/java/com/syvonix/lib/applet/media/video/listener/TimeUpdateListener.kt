/*
 * Throttles the player's time updates to at most one onVideoTimeUpdate page event per 250 ms of
 * wall-clock time, dividing both times by 1000 as floats.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class TimeUpdateListener(private val pageCore: PageCore) : VideoPlayer.TimeUpdateListener {

    /**
     * Starts at 0, so the first positive update always passes the throttle.
     */
    private var lastUpdateTime: Long = 0

    override fun onTimeUpdate(videoPlayer: VideoPlayer, currentTime: Int, duration: Int) {
        // Non-positive times are dropped without touching lastUpdateTime.
        if (currentTime <= 0) {
            return
        }
        val now = System.currentTimeMillis()
        // With a send at 1000 ms, an update at 1200 is skipped and one at 1250 is sent.
        if ((now - lastUpdateTime) < 250) {
            return
        }
        lastUpdateTime = now
        pageCore.sendEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoTimeUpdate")
                .put("duration", (duration / 1000F))
                .put("currentTime", (currentTime / 1000F))
                .put("videoPlayerId", videoPlayer.playerId)
                .toString()
        )
    }

    companion object

}
