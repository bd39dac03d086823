/*
 * Holds logging settings. Logging is off, at LEVEL_NONE and with no path until FLog fills these
 * fields.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.xlog.XLogLevel

class FLogConfig {
    var appId: String? = null
    var enableLog: Boolean = false
    var enableXLogConsole: Boolean = true
    var logLevel: XLogLevel = XLogLevel.LEVEL_NONE
    var logPath: String? = null
    var logMaxAliveSec: Long = 0
}
