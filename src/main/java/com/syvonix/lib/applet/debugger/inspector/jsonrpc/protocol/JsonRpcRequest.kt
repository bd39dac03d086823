package com.syvonix.lib.applet.debugger.inspector.jsonrpc.protocol

import org.json.JSONObject

/** A JSON-RPC request or notification (id null) of the DevTools protocol. */
class JsonRpcRequest(val id: Long?, val method: String, val params: JSONObject?)
