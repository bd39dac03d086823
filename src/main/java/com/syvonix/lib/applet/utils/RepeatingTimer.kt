/*
 * Runs a RepeatListener on a java.util.Timer, with one timer per instance; each new schedule
 * replaces the earlier one.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.media.video.cast.ui.RepeatListener
import java.util.Timer
import java.util.TimerTask

/**
 * Calls a listener on a timer thread every delay ms, times times or, with -1, until cancelled.
 */
class RepeatingTimer {

    private var timer: Timer? = null

    @Synchronized
    fun schedule(delay: Long, times: Int, listener: RepeatListener) {
        // Cancelling first means one instance never has two timers running.
        cancel()
        var count = 0
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // With times 3, the first three ticks call the listener and the fourth cancels
                    // the timer. With times 0, the first tick cancels without a call.
                    if (times >= 0 && count++ >= times) {
                        // This stops the Timer's thread, but the field keeps referring to it until
                        // cancel or the next schedule.
                        this@apply.cancel()
                        return
                    }
                    listener.onRepeat()
                }
            }, delay, delay)
        }
    }

    @Synchronized
    fun cancel() {
        timer?.cancel()
        timer = null
    }
}
