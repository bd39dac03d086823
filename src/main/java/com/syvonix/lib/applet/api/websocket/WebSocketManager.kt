/*
 * connect puts a socket in the map as soon as OkHttp starts connecting. A Listener per socket
 * turns OkHttp's callbacks into state events for the service. A socket leaves the map when it
 * closes, through removeSocket, or when it fails. Only the call that actually removes the entry
 * sends the close or error event. send and close act only on sockets still in the map.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.main.host.Host
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The code and reason a socket was closed with. */
internal data class CloseInfo(val code: Int, val reason: String)

/**
 * The applet's WebSocket tasks by socketId, on OkHttp's WebSocket. Each change of state goes to the
 * service as onSocketTaskStateChange {socketId, state: open|message|close|error, ...}. The calls
 * answer null on success, else the error message.
 */
internal class WebSocketManager(private val host: Host) {

    private val sockets = ConcurrentHashMap<String, WebSocket>()

    fun connect(
        socketId: String, url: String, header: JSONObject, protocols: List<String>, timeout: Long, pingInterval: Long
    ): String? {
        // Each connection gets a copy of the shared client with its own connect timeout and ping
        // interval; an interval of 0 sends no pings.
        val client = host.finContext.okHttpUtil.getClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .pingInterval(pingInterval, TimeUnit.MILLISECONDS)
            .build()
        // OkHttp rejects a malformed url or an unsupported scheme here, and its message is
        // returned instead of connecting.
        val builder = try {
            Request.Builder().url(url)
        } catch (e: IllegalArgumentException) {
            return e.message ?: "invalid url"
        }
        header.keys().forEach { builder.header(it, header.optString(it)) }
        if (protocols.isNotEmpty()) {
            builder.header("Sec-WebSocket-Protocol", protocols.joinToString(","))
        }
        // Null here only means the connection was started; open or error arrives later through the
        // Listener.
        sockets[socketId] = client.newWebSocket(builder.build(), Listener(socketId))
        return null
    }

    fun send(socketId: String, text: String): String? {
        val socket = sockets[socketId] ?: return "socket is not connected"
        // OkHttp answers false once the socket is closing or closed, or when its outgoing queue is
        // full.
        return if (socket.send(text)) null else "send message failed"
    }

    fun send(socketId: String, bytes: ByteString): String? {
        val socket = sockets[socketId] ?: return "socket is not connected"
        return if (socket.send(bytes)) null else "send message failed"
    }

    fun close(socketId: String, code: Int, reason: String): String? {
        val socket = sockets[socketId] ?: return "socket is not connected"
        // Gives false when a close has already started, so a second close reports this text.
        return if (socket.close(code, reason)) null else "socket is closing"
    }

    /** Forgets the socket and tells the service it closed. */
    fun removeSocket(socketId: String, closeInfo: CloseInfo) {
        if (sockets.remove(socketId) != null) {
            notifyState(socketId, "close", JSONObject().put("code", closeInfo.code).put("reason", closeInfo.reason))
        }
    }

    fun release() {
        // cancel drops each connection at once, without a close handshake.
        sockets.values.forEach { it.cancel() }
        sockets.clear()
    }

    private fun notifyState(socketId: String, state: String, data: JSONObject) {
        host.sendToServiceJSBridge(
            "onSocketTaskStateChange", data.put("socketId", socketId).put("state", state).toString(), 0
        )
    }

    private inner class Listener(private val socketId: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val header = JSONObject()
            // When a header name repeats, only its last value is kept.
            response.headers.forEach { (name, value) -> header.put(name, value) }
            notifyState(socketId, "open", JSONObject().put("header", header))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            notifyState(socketId, "message", JSONObject().put("data", text).put("isBase64", false))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            notifyState(socketId, "message", JSONObject().put("data", data).put("isBase64", true))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // 1005 means the peer sent no status code, and it may not be sent in a close frame, so
            // the reply uses 1000 instead.
            webSocket.close(if (code == 1005) 1000 else code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            removeSocket(socketId, CloseInfo(code, reason))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Sends error only when the socket was still registered, so a failure after removal
            // stays silent.
            if (sockets.remove(socketId) != null) {
                notifyState(socketId, "error", JSONObject().put("errMsg", t.message ?: ""))
            }
        }
    }
}
