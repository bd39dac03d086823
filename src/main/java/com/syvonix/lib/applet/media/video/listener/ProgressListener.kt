/*
 * Reports the player's buffering progress to the page as an onVideoProgress event, tagged with the
 * player id.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class ProgressListener(private val pageCore: PageCore) : VideoPlayer.ProgressListener {

    /**
     * The progress integer is sent unscaled under the key buffered, unlike the time events, which
     * divide by 1000.
     */
    override fun onProgress(videoPlayer: VideoPlayer, progress: Int) {
        pageCore.sendEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoProgress")
                .put("videoPlayerId", videoPlayer.playerId)
                .put("buffered", progress)
                .toString()
        )
    }

    companion object

}
