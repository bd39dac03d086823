package com.syvonix.lib.applet.main.holder

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host

/** Puts back the keep state an applet had before its launch changed it. */
class KeepManager(private val host: Host) {
    fun restoreKeep(applet: FinApplet, keep: Boolean) {
        host.updateKeepState(keep)
        host.refreshKeepState()
    }
}
