package com.syvonix.lib.applet.debugger.bridge

import okhttp3.WebSocket

/**
 * Holds the debugger's server socket while a session runs, so runtime events can be sent to it.
 */
class DebugBridge {

    var socket: WebSocket? = null
        private set

    fun attach(socket: WebSocket) {
        this.socket = socket
    }

    fun detach() {
        socket = null
    }

    companion object {
        @JvmField
        val support = DebugBridge()
    }
}
