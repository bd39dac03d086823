/*
 * Groups a listener interface that is told whether a bound player's controls are being shown.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.BoundPlayer

object AppletExtUtils {
    interface ControlsVisibilityListener {
        fun onControlsVisibilityChanged(boundPlayer: BoundPlayer, show: Boolean)
    }
}
