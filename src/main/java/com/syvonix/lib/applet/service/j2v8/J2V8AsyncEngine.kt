package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.HandlerThread
import com.syvonix.lib.applet.service.AppServiceView

/** The V8 service engine on a thread of its own; bridge calls reach the host from there. */
internal open class J2V8AsyncEngine(service: AppServiceView) : J2V8Engine(service) {

    private val thread = HandlerThread("J2V8AsyncEngine").apply { start() }

    private val handler = Handler(thread.looper)

    override fun post(task: () -> Unit) {
        handler.post(task)
    }

    override fun destroy() {
        super.destroy()
        thread.quitSafely()
    }
}
