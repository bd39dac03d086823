package com.syvonix.lib.applet.service.j2v8

import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.service.AppServiceView

/** The V8 service engine of a remote-debug applet: it starts the debugging session on resume. */
internal class J2V8DebuggerEngine(service: AppServiceView) : J2V8AsyncEngine(service) {

    override fun resume() {
        finAppInfo.debugInfo.let {
            RemoteDebugManager.startDebugging(activity, host, it.channelId, listOfNotNull(it.url))
        }
    }
}
