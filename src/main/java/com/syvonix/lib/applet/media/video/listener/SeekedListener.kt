package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class SeekedListener(private val pageCore: PageCore) : VideoPlayer.SeekedListener {

    override fun onSeeked(videoPlayer: VideoPlayer) {
        // The position is divided by 1000 with the float conversion that the other events use.
        pageCore.sendEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoSeeked")
                .put("videoPlayerId", videoPlayer.playerId)
                .put("position", videoPlayer.currentPosition / 1000f)
                .toString()
        )
    }

}
