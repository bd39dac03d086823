/*
 * Turns a player error callback into an onVideoError page event that carries the player id and
 * message.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class ErrorListener(
    private val pageCore: PageCore
) : VideoPlayer.ErrorListener {

    override fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, errorMsg: String?) {
        // The what and extra codes are not forwarded, and a null errorMsg leaves errMsg out,
        // because JSONObject.put with a null value removes the key.
        val result = JSONObject()
            .put("eventName", "onVideoError")
            .put("videoPlayerId", videoPlayer.playerId)
            .put("errMsg", errorMsg)
            .toString()
        pageCore.sendEvent("custom_event_onVideoEvent", result)
    }
}
