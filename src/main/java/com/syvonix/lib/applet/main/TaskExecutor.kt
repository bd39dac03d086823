package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pageview.PageView

/**
 * The host's launch in progress: whether a launch is running and the page frame it shows.
 */
class TaskExecutor(private val host: Host) {

    /** The page the launch shows: the top page. */
    val pageFrame: PageView? get() = host.pageView

    var isLaunching = false
        private set

    fun setLaunching(launching: Boolean) {
        isLaunching = launching
    }
}
