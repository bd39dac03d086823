package com.syvonix.lib.applet.debugger.remotedebug.protocol

import org.json.JSONObject

/** Messages of this side on the debugger's server socket. */
object DebugMessageEncoder {

    /** Event (type 2) joining this device to the channel. */
    @JvmStatic
    fun createConnectMessage(channelId: String): String = JSONObject()
        .put("type", 2)
        .put("data", JSONObject().put("event", "connect").put("data", JSONObject().put("channelId", channelId)))
        .toString()
}
