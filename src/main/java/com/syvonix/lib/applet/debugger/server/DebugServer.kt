package com.syvonix.lib.applet.debugger.server

/**
 * The debugging side that waits for the device to be reachable.
 */
class DebugServer {
    /** Told when debugging connections can be made. */
    interface OnReadyListener {
        fun onReady()
    }
}
