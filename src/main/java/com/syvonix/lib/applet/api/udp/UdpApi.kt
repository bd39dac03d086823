/*
 * Exposes four UDP operations, createUDPSocket, bindUDPPort, sendUDPMessage and closeUDPSocket, to
 * callers that pass a JSONObject and get back a JSON string. invoke dispatches each event name to
 * a handler. Each handler checks its parameters, turns them into plain values, calls the shared
 * UdpSocketManager and wraps the outcome with getSuccessRes or getFailureRes. The manager is
 * created on the first invoke, so a socket must be created by id before it is bound, used for
 * sending or closed.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import org.json.JSONObject

class UdpApi(private val host: Host) : SyncApi(host.activity) {
    /**
     * Assigned lazily in invoke, so any other access must check isInitialized first, as onDestroy
     * does.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    private fun bindUdpPort(param: JSONObject): String? {
        if (param.isNullOrEmpty()) {
            val errMsg = "param is empty"
            return getFailureRes("bindUDPPort", errMsg)
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            val errMsg = "socketId is $socketId"
            return getFailureRes("bindUDPPort", errMsg)
        }
        // A missing port, a non-integer port or an explicit -1 all become null, which lets the
        // socket take an OS-chosen port; {"port":8080} becomes 8080.
        val port = if (param.optInt("port", -1) != -1) {
            param.optInt("port", -1)
        } else {
            null
        }
        val pair = udpSocketManager.bindPort(socketId, port)
        val boundPort = pair.first
        val errMsg = pair.second
        // A null port means the id was unknown or the bind failed. The failure text prefers the
        // manager's message and falls back to "bound port is null".
        return if (boundPort != null && boundPort >= 0) {
            getSuccessRes("bindUDPPort")
                .put("port", boundPort)
                .toString()
        } else {
            getFailureRes("bindUDPPort", errMsg.takeIf { !it.isNullOrBlank() } ?: "bound port is " + boundPort)
        }
    }

    private fun closeUdpSocket(param: JSONObject): String? {
        if (param.isNullOrEmpty()) {
            val errMsg = "param is empty"
            return getFailureRes("closeUDPSocket", errMsg)
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            val errMsg = "socketId is $socketId"
            return getFailureRes("closeUDPSocket", errMsg)
        }
        val ret = udpSocketManager.closeSocket(socketId)
        // closeSocket returns false only when no socket was ever created with this id.
        return if (ret) {
            getSuccessRes("closeUDPSocket").toString()
        } else {
            val errMsg = "UDP Socket with socketId $socketId does not exist"
            getFailureRes("closeUDPSocket", errMsg)
        }
    }

    private fun createUdpSocket(param: JSONObject): String? {
        if (param.isNullOrEmpty()) {
            val errMsg = "param is empty"
            return getFailureRes("createUDPSocket", errMsg)
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            val errMsg = "socketId is $socketId"
            return getFailureRes("createUDPSocket", errMsg)
        }
        val ret = udpSocketManager.createSocket(socketId)
        // Closing keeps the id registered, so creating it again after closeUDPSocket still fails
        // here.
        return if (ret) {
            getSuccessRes("createUDPSocket").toString()
        } else {
            val errMsg = "UDP Socket with socketId $socketId already exist"
            getFailureRes("createUDPSocket", errMsg)
        }
    }

    private fun sendUdpMessage(param: JSONObject): String {
        if (param.isNullOrEmpty()) {
            val errMsg = "param is empty"
            return getFailureRes("sendUDPMessage", errMsg)
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            val errMsg = "socketId is $socketId"
            return getFailureRes("sendUDPMessage", errMsg)
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            val errMsg = "address is $address"
            return getFailureRes("sendUDPMessage", errMsg)
        }
        val port = param.optInt("port", -1)
        if (port == -1) {
            val errMsg = "port is $port"
            return getFailureRes("sendUDPMessage", errMsg)
        }
        // isNull is true for both a missing key and a JSON null. An empty string passes and
        // decodes to zero bytes.
        if (param.isNull("message")) {
            val errMsg = "message is null"
            return getFailureRes("sendUDPMessage", errMsg)
        }
        val message = param.optString("message")
        val messageByte: ByteArray = try {
            Base64.decode(message, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return getFailureRes("sendUDPMessage", "message is not valid Base64")
        }
        // offset defaults to 0, and a missing or negative length means the whole decoded array.
        // For example, 12 decoded bytes with no offset or length send bytes 0 to 11. An
        // out-of-range pair comes back as an error string from the socket's send.
        val offset = param.optInt("offset")
        var length = param.optInt("length", -1)
        if (length < 0) {
            length = messageByte.size
        }
        val errMsg = udpSocketManager.sendMessage(socketId, address, port, messageByte, offset, length)
        // The manager returns null on success and an error text otherwise.
        return errMsg?.let { getFailureRes("sendUDPMessage", it) } ?: getSuccessRes("sendUDPMessage").toString()
    }

    override fun apis(): Array<String> {
        return arrayOf("createUDPSocket", "bindUDPPort", "sendUDPMessage", "closeUDPSocket")
    }

    override fun invoke(event: String, param: JSONObject): String? {
        // The host is only needed here, so the manager and its socket list first exist on the
        // first call of any API.
        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(host)
        }
        return when (event) {
            "createUDPSocket" -> {
                createUdpSocket(param)
            }
            "bindUDPPort" -> {
                bindUdpPort(param)
            }
            "sendUDPMessage" -> {
                sendUdpMessage(param)
            }
            "closeUDPSocket" -> {
                closeUdpSocket(param)
            }
            else -> {
                // A null result tells the caller that this API does not handle the event name.
                null
            }
        }
    }

    override fun onDestroy() {
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }

    companion object
}
