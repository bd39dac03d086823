package com.syvonix.lib.applet.debugger.remotedebug.message

/** A relayed DevTools message (type 0) on the debugger's server socket. */
class DebugMessage(val data: DebugMessageData) {
    val type: Int = TYPE_MESSAGE

    companion object {
        const val TYPE_MESSAGE = 0
    }
}
