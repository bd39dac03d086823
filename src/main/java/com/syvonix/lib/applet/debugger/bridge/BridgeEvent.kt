package com.syvonix.lib.applet.debugger.bridge

/** Methods the debugger sends to the applet runtime. */
enum class BridgeEvent(private val method: String) {
    /** Load the applet under debugging. */
    EVENT_LOAD("load");

    fun methodName(): String = method
}
