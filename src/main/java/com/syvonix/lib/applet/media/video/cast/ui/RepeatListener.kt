package com.syvonix.lib.applet.media.video.cast.ui

/**
 * One tick of a RepeatingTimer.
 */
fun interface RepeatListener {
    fun onRepeat()
}
