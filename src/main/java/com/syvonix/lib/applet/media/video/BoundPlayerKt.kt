package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.player.BoundPlayer

/** True once the player has reached [state] (states count up from 0 idle; -1 is an error). */
fun BoundPlayer.checkState(state: Int): Boolean = player.state >= state

/** Landscape for a video wider than high, portrait otherwise. */
fun BoundPlayer.getFullscreenOrientation(): Int =
    if (player.videoWidth >= player.videoHeight) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
