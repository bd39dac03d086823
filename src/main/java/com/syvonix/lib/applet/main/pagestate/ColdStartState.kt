/*
 * Cold-start state that, after the base onCreate, posts its work to the main-thread handler, so
 * starting the AppContext and reporting a "cold_start" launch happen after onCreate returns.
 */
package com.syvonix.lib.applet.main.pagestate

import com.syvonix.lib.applet.main.AppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler

internal class ColdStartState(host: Host) : LoadState(host) {

    override fun onCreate() {
        super.onCreate()
        MainThreadHandler.getHandler().post {
            // The activity must be a FinAppHomeActivity, or the cast throws; the report carries an
            // empty error and no page id.
            AppContext.get(activity as FinAppHomeActivity).start()
            eventQueue.onLaunchFinished("cold_start", "", null)
        }
    }

}
