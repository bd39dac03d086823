package com.syvonix.lib.applet.debugger.remotedebug.message

import com.syvonix.lib.applet.debugger.inspector.jsonrpc.protocol.JsonRpcRequest
import org.json.JSONObject

/** A DevTools message for the target socket ("network", "runtime" or "dom"). */
class DebugMessageData private constructor(val target: String, val data: Any) {
    constructor(target: String, data: JSONObject) : this(target, data as Any)

    constructor(target: String, data: JsonRpcRequest) : this(target, data as Any)
}
