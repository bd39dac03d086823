// Stand-in for the vendor's component engine (signed component events of native maps and WebRTC
// views, not served): it answers each event that it is not supported.
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * Hands signed component events (native map) to the host. This build has no host component
 * engine, so every event is answered with an error message.
 */
object FinAppEventHandler {

    @JvmStatic
    fun handleEvent(host: Host, action: String, param: String, key: String?, handler: FinEventHandler, sign: String?) {
        handler.invoke(action, key, "$action is not supported")
    }

    @JvmStatic
    fun sendEvent(host: Host, action: String, param: Any?, key: String?, sign: String?) {
    }
}

/** Same as FinAppEventHandler, for the events of views addressed by id (WebRTC). */
object EventHelper {

    @JvmStatic
    fun sendEvent(host: Host, event: String, viewIds: String, params: String?, handler: FinEventHandler, sign: String?) {
        handler.invoke(event, params, null)
    }
}
