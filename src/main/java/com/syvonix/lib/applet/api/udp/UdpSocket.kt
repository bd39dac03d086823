/*
 * Wraps one DatagramSocket behind a string id, adding binding, sending and a background receive
 * loop. bind opens the socket and starts a thread that runs receiveLoop. That loop hands each
 * datagram, Base64-encoded, to the UdpSocketListener until close or a rebind replaces the thread.
 * receiveThread acts as the token that tells a loop it is still current. close drops the token and
 * closes the socket, which unblocks receive.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

class UdpSocket(
    val socketId: String,
    private val callback: UdpSocketListener
) {
    interface UdpSocketListener {
        fun onMessage(
            socketId: String, address: String, family: String, port: Int,
            size: Int, message: String
        )

        fun onError(errMsg: String)
    }

    // 接收缓存
    private val receiveByte by lazy { ByteArray(1024) }
    /**
     * A single 1024-byte buffer and packet are reused for every receive. A longer datagram is cut
     * to 1024 bytes, and the rest is discarded by DatagramSocket.
     */
    private val datagramPacket by lazy { DatagramPacket(receiveByte, receiveByte.size) }
    private var socket: DatagramSocket? = null
    @Volatile
    private var receiveThread: Thread? = null
    private var running = false
    @Volatile
    private var boundPort: Int? = null

    /**
     * Runs on the receive thread until running is cleared or the thread is replaced. A failed
     * receive on the current thread reports onError and closes this socket, which ends the loop.
     */
    private fun receiveLoop() {
        // The socket is captured once. After a rebind, the old loop keeps its old, closed socket
        // and exits on the identity check instead of reading from the new one.
        val sock = socket
        while (true){
            if (!running || receiveThread !== Thread.currentThread()){
                return
            }
            try {
                // This blocks. interrupt alone does not wake it, but closing the socket from
                // another thread makes it throw.
                sock?.receive(datagramPacket)
            } catch (e: Exception) {
                // Here the thread was replaced or cleared by close, so the exception is expected
                // and is not reported.
                if (receiveThread !== Thread.currentThread()) {
                    break
                }
                e.printStackTrace()
                callback.onError(e.message ?: "")
                // close nulls receiveThread, so nothing else can restart this loop. It exits
                // through the break.
                close()
                break
            }
            val length = datagramPacket.length
            val message = datagramPacket.data
            // Only the first length bytes are encoded. The buffer may still hold older bytes
            // beyond that point.
            val text = Base64.encodeToString(message, 0, length, Base64.NO_WRAP)
            FLog.d("UDPSocket", "receiveMessage message : $text")
            val addr = datagramPacket.address
            val family = if (addr is Inet6Address) "IPv6" else "IPv4"
            val address = addr.hostAddress
            val port = datagramPacket.port
            callback.onMessage(socketId, address, family, port, length, text)
            // 重复使用，所以需要重置
            datagramPacket.length = receiveByte.size
        }
    }

    private fun startReceiveThread() {
        val thread = Thread {
            receiveLoop()
        }
        // Both are set before start so the new thread's first check in receiveLoop passes.
        running = true
        receiveThread = thread
        thread.start()

    }

    /**
     * Returns the bound port, or null, paired with the bind exception's message. A null port while
     * already bound and an unchanged port are both no-ops that return the current port.
     */
    fun bind(port: Int?): Pair<Int?, String?> {
        var exc: Exception? = null
        when {
            port == null -> {
                if (boundPort == null) {
                    try {
                        socket = DatagramSocket()
                        // localPort reports the port actually taken, so bind(null) or bind(0)
                        // returns the OS-chosen number.
                        boundPort = socket?.localPort
                        startReceiveThread()
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        exc = e
                    }
                }
            }
            boundPort == null -> {
                try {
                    socket = DatagramSocket(port)
                    boundPort = socket?.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    exc = e
                }
            }
            else -> {
                // 端口不同时先关闭当前 socket，再重新绑定
                if (port != boundPort) {
                    // Closing first frees the old port and stops its thread. If the new bind then
                    // fails, boundPort stays null and the pair is (null, error).
                    close()
                    try {
                        socket = DatagramSocket(port)
                        boundPort = socket?.localPort
                        startReceiveThread()
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        exc = e
                    }
                }
            }
        }
        return boundPort to exc?.localizedMessage
    }

    fun close() {
        // The id and object stay usable, so a later bind opens a fresh socket. Calling close again
        // only closes an already closed socket.
        running = false
        receiveThread?.apply {
            try {
                interrupt()
            } catch (e:Exception){
                e.printStackTrace()
            }
        }
        receiveThread = null
        socket?.close()
        boundPort = null
    }

    /**
     * Returns null on success, or the exception message, possibly "", for any failure. That covers
     * an unresolvable address, a bad offset or length, and an unbound socket, which reports
     * "Socket is not bound".
     */
    fun send(address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        FLog.d(
            "UDPSocket",
            "sendMessage : $address, $port, $message, $offset, $length"
        )
        try {
            val addr = InetAddress.getByName(address)
            val dp = DatagramPacket(message, offset, length, addr, port)
            (socket ?: throw SocketException("Socket is not bound")).send(dp)
            if (FLog.isEnableLog) {
                FLog.d(
                    "UDPSocket",
                    "sendMessage succeed : ${String(
                        message,
                        Charsets.UTF_8
                    )}, $address, $port"
                )
            }
            return null
        } catch (e: Exception) {
            if (FLog.isEnableLog) {
                FLog.d(
                    "UDPSocket",
                    "sendMessage failed : ${String(
                        message,
                        Charsets.UTF_8
                    )}, $address, $port"
                )
            }
            return (e.message ?: "")
        }
    }

    companion object
}
