package com.syvonix.lib.applet.interfaces.api

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * One API of an ApiModule, given the call's params as the JSON text from the bridge. A null
 * handleSync result sends the call on to handle.
 */
abstract class ApiEntry {
    open fun handleSync(event: String, params: String): String? = null

    open fun handle(event: String, params: String, callback: ICallback) {
    }
}
