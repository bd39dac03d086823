/*
 * Keeps the created UdpSocket objects in a list, looks each one up by socketId and forwards bind,
 * send and close to it. As every socket's listener, it sends received datagrams and receive errors
 * to the host as the JS bridge events "onUDPMessage" and "onUDPError".
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class UdpSocketManager(private val host: Host) : UdpSocket.UdpSocketListener {
    /**
     * Ids are unique because createSocket refuses an existing id. Lookups scan the list linearly.
     */
    private val udpSockets: MutableList<UdpSocket> by lazy { mutableListOf<UdpSocket>() }

    private fun buildNotFoundMessage(socketId: String): String {
        return "UDP Socket with socketId \"$socketId\" does not exist"
    }

    fun bindPort(socketId: String, port: Int?): Pair<Int?, String?> {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        // bind always returns a pair, so a found socket's result is returned as is. Only an
        // unknown id reaches the not-found message.
        socket?.bind(port)?.let {
            return it
        }
        val message = buildNotFoundMessage(socketId)
        return null to message
    }

    /**
     * Runs on a socket's receive thread. The payload carries only errMsg, with no socketId.
     */
    override fun onError(errMsg: String) {
        try {
            val jsonObject = JSONObject().put("errMsg", errMsg)
            host.sendToServiceJSBridge("onUDPError", jsonObject.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun createSocket(socketId: String): Boolean {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket == null) {
            UdpSocket(socketId, this).also {
                udpSockets.add(it)
            }
            return true
        } else {
            return false
        }
    }

    fun sendMessage(
        socketId: String,
        address: String,
        port: Int,
        message: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket != null) {
            return socket.send(address, port, message, offset, length)
        } else {
            val msg = buildNotFoundMessage(socketId)
            return msg
        }
    }

    fun closeSocket(socketId: String): Boolean {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket != null) {
            // The closed socket stays in the list so its id can be bound again.
            socket.close()
            return true
        } else {
            return false
        }
    }

    /**
     * Called on the receive thread. message is the Base64 text of the payload, and size is its
     * length in bytes before encoding.
     */
    override fun onMessage(
        socketId: String, address: String, family: String, port: Int,
        size: Int, message: String
    ) {
        try {
            val jsonObject = JSONObject()
                .put("socketId", socketId)
                .put("address", address)
                .put("family", family)
                .put("port", port)
                .put("size", size)
                .put("message", message)
            host.sendToServiceJSBridge("onUDPMessage", jsonObject.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun closeAll() {
        udpSockets.forEach {
            it.close()
        }
        // Clearing after closing means ids can be created again once closeAll has run.
        udpSockets.clear()
    }
}
