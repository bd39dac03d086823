/*
 * Exposes four TCP socket calls to applet code and maps each one to a TcpSocketManager method. A
 * returned error string goes to fail, and null goes to onSuccess. The manager is created on the
 * first invoke, and onDestroy closes its sockets only if it exists.
 */
package com.syvonix.lib.applet.api.tcpsocket

import android.util.Base64

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class TcpSocketModule(
    private val host: Host
) : BaseApi(host.activity) {

    private lateinit var tcpSocketManager: TcpSocketManager

    override fun apis(): Array<String> {
        return arrayOf(
            "createTCPSocket", "connectTCPSocket",
            "sendTCPMessage", "closeTCPSocket"
        )
    }

    /**
     * Unknown event names match no branch, so no callback is invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(host)
        }
        val socketId = param.optString("socketId")
        when (event) {
            "createTCPSocket" -> createSocket(socketId, callback)
            "connectTCPSocket" -> connect(socketId, param, callback)
            "sendTCPMessage" -> sendMessage(socketId, param, callback)
            "closeTCPSocket" -> closeSocket(socketId, param, callback)
        }
    }

    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        val error = tcpSocketManager.createSocket(socketId)
        if (error == null) {
            callback.onSuccess(null)
            return
        }
        fail(callback, error)
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val error = tcpSocketManager.closeSocket(socketId)
        if (error == null) {
            callback.onSuccess(null)
            return
        }
        fail(callback, error)
    }

    private fun sendMessage(
        socketId: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // A missing or null message returns without calling onSuccess or fail.
        if (param.isNull("message")) {
            return
        }
        val message = param.optString("message")
        // DEFAULT accepts line breaks in the input. Malformed Base64 fails the call.
        val data = try {
            Base64.decode(message, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            fail(callback, e.message ?: "")
            return
        }
        // onSuccess here means only that the data was queued. Write failures arrive later as
        // onTCPEvent errors.
        val error = tcpSocketManager.sendMessage(socketId, data)
        if (error == null) {
            callback.onSuccess(null)
            return
        }
        fail(callback, error)
    }

    private fun connect(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1. TcpSocket refuses it with code -4 after onSuccess has already
        // been sent.
        val port = param.optInt("port", -1)
        // Timeout is given in seconds, and values of zero or below fall back to 2.0. The value is
        // then turned into milliseconds, so 1.5 becomes 1500.
        var timeout = param.optDouble("timeout", 2.0)
        if (timeout <= 0) {
            timeout = 2.0
        }
        val error = tcpSocketManager.connect(socketId, address, port, (timeout * 1000).toInt())
        if (error == null) {
            callback.onSuccess(null)
            return
        }
        fail(callback, error)
    }

    companion object {
        private const val TAG = "TCPSocketModule"
    }
}
