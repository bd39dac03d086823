/*
 * Wraps one client TCP connection named by socketId and reports its outcomes through
 * TcpSocketCallback rather than return values or thrown exceptions. connect screens the port and
 * the resolved address, opens the socket, then stays in receiveLoop on the calling thread until
 * the stream ends or fails. The connected flag is set by notifyConnected and cleared by disconnect
 * or end of stream; it gates send and disconnect and decides whether a read failure is reported.
 * Error codes: -1 call in the wrong state, -4 refused port or address, 1 unresolved name, 2 bad
 * port, -2 connection or I/O failure.
 */
package com.syvonix.lib.applet.api.tcpsocket

import android.util.Base64

import com.syvonix.lib.applet.modules.log.FLog

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject

class TcpSocket(
    val socketId: String,
    private val callback: TcpSocketCallback
) {

    private var socket: Socket? = null
    private var connected = false
    private val forbiddenPorts by lazy(ForbiddenPortsProvider)

    companion object {
        private const val TAG = "TCPSocket"
    }

    /**
     * Blocks for the whole connection, because it runs receiveLoop after onConnect. timeout is in
     * milliseconds.
     */
    fun connect(address: String, port: Int, timeout: Int) {
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }
        var doConnect = false
        // Only ports above 1024, outside forbiddenPorts and outside 8000..8100 pass. For example
        // 9000 passes, while 80, 3306 and 8080 are refused with code -4.
        if (port > 1024 && forbiddenPorts.none { it == port }) {
            if (8000 > port || 8100 < port) {
                doConnect = true
            }
        }
        if (!doConnect) {
            FLog.d(TAG, "connect fail: 禁止的端口")
            notifyError("connect fail: invalid address $address:$port", -4)
            return
        }
        val ip: InetAddress
        try {
            // Resolving here lets loopback and wildcard addresses be refused before connecting. A
            // failure in this block sends no onClose, unlike failures after it.
            ip = InetAddress.getByName(address)
            if (ip.isLoopbackAddress || ip.isAnyLocalAddress) {
                FLog.d(TAG, "connect fail: 回环地址")
                notifyError("connect fail: invalid address $address:$port", -4)
                return
            }
        } catch (e: Exception) {
            FLog.d(TAG, "connect fail: 无法解析ip地址")
            notifyError("connect socket getaddrinfo fail: $e", 1)
            return
        }
        try {
            socket = Socket().apply {
                // A port above 65535 passes the checks above, but InetSocketAddress throws
                // IllegalArgumentException, which becomes code 2 below.
                connect(InetSocketAddress(ip, port), timeout)
            }
            // Refuses a peer that turns out to be this device's own IP even when it is not a
            // loopback address. The open socket is closed and onClose follows the error.
            if (socket!!.inetAddress.hostAddress == socket!!.localAddress.hostAddress) {
                FLog.d(TAG, "connect fail: 禁止与本机IP通信")
                notifyError("connect socket fail: Connection refused", -2)
                close()
                notifyClosed()
                return
            }
            notifyConnected()
            receiveLoop(socket!!)
        } catch (e: Exception) {
            when (e) {
                is IllegalArgumentException -> {
                    notifyError("invalid port \"$port\"", 2)
                }
                is UnknownHostException -> {
                    FLog.d(TAG, "connect fail: 未知Host")
                    notifyError("connect socket getaddrinfo fail: $e", 1)
                }
                is SocketTimeoutException -> {
                    notifyError("connect socket fail: timeout", -2)
                }
                else -> {
                    notifyError("connect socket fail: $e", -2)
                }
            }
            // Each failure after resolution sends the error and then onClose.
            notifyClosed()
        }
    }

    /**
     * Does not clear connected or send onClose, so a read blocked in receiveLoop fails and is
     * reported as an error.
     */
    fun close() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }

    private fun receiveLoop(socket: Socket) {
        val address = socket.inetAddress
        val hostAddress: String = address.hostAddress
        val hostFamily: String = if (address is Inet4Address) "IPv4" else "IPv6"
        val port: Int = socket.port
        val isAddress = socket.localAddress
        val isHostAddress: String = isAddress.hostAddress
        val isHostFamily: String = if (isAddress is Inet4Address) "IPv4" else "IPv6"
        val isPort: Int = socket.localPort
        try {
            val inputStream = socket.getInputStream()
            // Each read delivers at most 4096 bytes, so a longer stream reaches the callback as
            // several onMessage events.
            val buffer = ByteArray(4096)
            while (true) {
                try {
                    val size = inputStream.read(buffer)
                    if (size == -1) {
                        //远程socket关闭
                        notifyError("recv socket fail: remote socket $socketId closed", -2)
                        connected = false
                        close()
                        notifyClosed()
                        break
                    }
                    // Encodes only the first size bytes, because the buffer is reused and later
                    // bytes are left over from earlier reads.
                    val base64 = Base64.encodeToString(buffer, 0, size, 2)
                    val payload = JSONObject()
                        .put("message", base64)
                        .put(
                            "remoteInfo",
                            JSONObject()
                                .put("address", hostAddress)
                                .put("port", port)
                                .put("family", hostFamily)
                                .put("size", size)
                        )
                        .put(
                            "localInfo",
                            JSONObject()
                                .put("address", isHostAddress)
                                .put("port", isPort)
                                .put("family", isHostFamily)
                        )
                        .put("size", size)

                    callback.onMessage(socketId, payload)
                } catch (e: Exception) {
                    // Reads that fail after disconnect has cleared the flag are dropped silently.
                    if (connected) {
                        notifyError("recv socket fail: ${e.message}", -2)
                    }
                    break
                }
            }
        } catch (e: Exception) {
            notifyError("recv socket fail: $e", -2)
        }
    }

    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }
        try {
            socket?.getOutputStream()
                ?.write(data)
        } catch (e: Exception) {
            notifyError("send socket fail: $e", -2)
        }
    }

    fun disconnect() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        // Clearing the flag before close() keeps receiveLoop from reporting the read failure that
        // close() causes.
        connected = false
        close()
        notifyClosed()
    }

    private fun notifyError(message: String, code: Int) {
        callback.onError(socketId, message, code)
    }

    private fun notifyClosed() {
        callback.onClose(socketId)
    }

    /**
     * Set before the callback, so a send issued from onConnect is accepted.
     */
    private fun notifyConnected() {
        connected = true
        callback.onConnect(socketId)
    }

    /**
     * Builds the array for the lazy forbiddenPorts delegate once per TcpSocket, on its first
     * connect.
     */
    private object ForbiddenPortsProvider : () -> IntArray {
        override fun invoke(): IntArray {
            return intArrayOf(
                1099, 1433, 1521, 1719, 1720, 1723, 2049, 2375, 3128, 3306, 3389, 3659, 4045,
                5060, 5061, 5432, 5984, 6379, 6000, 6566, 7001, 7002, 8443, 8888, 9200, 9300,
                10051, 10080, 11211, 27017, 27018, 27019
            )
        }
    }

    interface TcpSocketCallback {
        fun onMessage(socketId: String, info: JSONObject)
        fun onError(socketId: String, message: String?, code: Int)
        fun onConnect(socketId: String)
        fun onClose(socketId: String)
    }
}
