package com.syvonix.lib.applet.debugger.server

import java.io.File

/**
 * Names of this process's local debugging sockets.
 */
object ChannelIdHelper {

    /** "<process name><suffix>", e.g. "com.example.app_ide_remote". */
    @JvmStatic
    fun buildSocketName(suffix: String): String {
        val processName = try {
            File("/proc/self/cmdline").readText().trim('\u0000', ' ', '\n')
        } catch (e: Exception) {
            ""
        }
        return processName + suffix
    }
}
