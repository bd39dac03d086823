/*
 * Turns numeric player state codes into page events on the custom_event_onVideoEvent channel,
 * adding the player id to each. State 2 sends a waiting event first and then a preloaded-metadata
 * event, so the page receives both in that order.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class StateListener(private val pageCore: PageCore) : VideoPlayer.StateListener {

    override fun onStateChanged(videoPlayer: VideoPlayer, state: Int) {
        // Codes 5 and 6 both become onVideoPause. Any code not listed yields null, and nothing is
        // sent.
        val json: JSONObject? = when (state) {
            2 -> {
                InfoListener.Companion.sendWaitingEvent(pageCore, videoPlayer)
                JSONObject().put("eventName", "onVideoPreloadedMetaData")
            }
            3 -> {
                // Duration uses float division, so 90500 becomes 90.5. Width and height are sent
                // as the player reports them.
                JSONObject().put(
                    "eventName", "onVideoLoadedMetaData"
                ).put(
                    "width", videoPlayer.videoWidth
                ).put(
                    "height", videoPlayer.videoHeight
                ).put(
                    "duration", videoPlayer.duration / 1000F
                )
            }
            4 -> JSONObject().put("eventName", "onVideoPlay")
            5, 6 -> JSONObject().put("eventName", "onVideoPause")
            7 -> JSONObject().put("eventName", "onVideoEnded")
            else -> null
        }
        json?.let {
            it.put("videoPlayerId", videoPlayer.playerId)
            pageCore.sendEvent("custom_event_onVideoEvent", it.toString())
        }
    }
}
