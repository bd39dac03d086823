/*
 * Sends a change in a bound player's controls visibility to the page as an onVideoControlsToggle
 * JSON event on the shared custom_event_onVideoEvent channel, carrying the player id and the new
 * show flag.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.AppletExtUtils
import com.syvonix.lib.applet.media.video.player.BoundPlayer
import com.syvonix.lib.applet.pageview.PageCore
import org.json.JSONObject

internal class ControlsToggleListener(
    private val pageCore: PageCore
) : AppletExtUtils.ControlsVisibilityListener {
    override fun onControlsVisibilityChanged(boundPlayer: BoundPlayer, show: Boolean) {
        pageCore.sendEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", boundPlayer.getVideoPlayerId())
                .put("show", show)
                .toString()
        )
    }
}
