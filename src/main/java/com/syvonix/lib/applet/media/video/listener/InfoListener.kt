/*
 * Logs every player info callback and reports the start of buffering to the page as an
 * onVideoWaiting event. The builder for that event sits in the companion so StateListener can send
 * the same event.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class InfoListener(private val pageCore: PageCore) : VideoPlayer.InfoListener {

    companion object {
        private const val TAG = "EventInfoListener"

        /**
         * A null pageCore means the JSON is built but never sent.
         */
        fun sendWaitingEvent(pageCore: PageCore?, videoPlayer: VideoPlayer) {
            val json: JSONObject = JSONObject().put("eventName", "onVideoWaiting")
            json.put("videoPlayerId", videoPlayer.playerId)
            pageCore?.sendEvent("custom_event_onVideoEvent", json.toString())
        }
    }

    override fun onInfo(videoPlayer: VideoPlayer, what: Int, extra: Int) {
        FLog.d(TAG, "onInfo what: $what, extra: $extra")
        // Only code 701 produces an event; every other code is just logged.
        when (what) {
            // Buffering started
            701 -> Companion.sendWaitingEvent(pageCore, videoPlayer)
        }
    }
}
