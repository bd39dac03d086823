package com.syvonix.lib.applet.remotedebug.client

/**
 * Loading this class shows that the remote debugger is part of the build.
 */
object RemoteDebugClient {
    @JvmStatic
    val marker: Boolean = true
}
