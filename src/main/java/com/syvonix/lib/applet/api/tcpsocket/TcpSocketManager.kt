/*
 * Keeps the sockets created for one host, runs their blocking work on a shared pool and turns
 * their callbacks into onTCPEvent messages for the service JS bridge. Public methods look a socket
 * up by socketId and return null on success, or an error string when the id is missing or, in
 * createSocket, already taken. connect and queued sends run on executorService, while closeSocket
 * runs on the caller's thread. pendingSends gives each socket at most one drain task, so its
 * writes keep call order.
 */
package com.syvonix.lib.applet.api.tcpsocket

import com.syvonix.lib.applet.main.host.Host

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

internal class TcpSocketManager(
    private val host: Host
) : TcpSocket.TcpSocketCallback {

    companion object {
        /**
         * Shared by all managers. A cached pool adds threads as needed, which matters because each
         * connect holds its thread for the whole connection.
         */
        private val executorService: ExecutorService by lazy(CachedExecutorFactory)
    }

    private val tcpSockets: MutableList<TcpSocket> by lazy(SocketListFactory)

    private val pendingSends = HashMap<TcpSocket, MutableList<ByteArray>>()

    /**
     * null means only that the connect was scheduled. The result arrives later as onConnect,
     * onError or onClose.
     */
    fun connect(socketId: String, address: String, port: Int, timeout: Int): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            executorService.execute {
                socket.connect(address, port, timeout)
            }
            return null
        }
        return "TCP Socket with socketId $socketId does not exist"
    }

    override fun onError(socketId: String, message: String?, code: Int) {
        // Every event uses the envelope type, socketId and optional payload, and a null message
        // becomes an empty errMsg.
        val payload = JSONObject()
            .put("type", "onError")
            .put("socketId", socketId)
            .put(
                "payload",
                JSONObject()
                    .put("errMsg", message ?: "")
                    .put("errCode", code)
            ).toString()
        host.sendToServiceJSBridge("onTCPEvent", payload, 0)
    }

    override fun onMessage(socketId: String, info: JSONObject) {
        val payload = JSONObject()
            .put("type", "onMessage")
            .put("socketId", socketId)
            .put("payload", info)
            .toString()
        host.sendToServiceJSBridge("onTCPEvent", payload, 0)
    }

    override fun onConnect(socketId: String) {
        val payload = JSONObject().put("type", "onConnect")
            .put("socketId", socketId).toString()
        host.sendToServiceJSBridge("onTCPEvent", payload, 0)
    }

    fun closeAll() {
        // Sockets are closed without onClose events and removed, so their socketIds can be created
        // again.
        tcpSockets.forEach { it.close() }
        tcpSockets.clear()
    }

    override fun onClose(socketId: String) {
        val payload = JSONObject().put("type", "onClose").put("socketId", socketId).toString()
        host.sendToServiceJSBridge("onTCPEvent", payload, 0)
    }

    fun closeSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            socket.disconnect()
            return null
        }
        return "TCP Socket with socketId $socketId does not exist"
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            // A queue's presence marks a running drainer. The first send creates the queue and
            // starts a drainer, and later sends only append to it. For rapid sends A, B and C, one
            // task writes A, B, C in that order.
            val startDrain = synchronized(pendingSends) {
                val queue = pendingSends[socket]
                if (queue == null) {
                    pendingSends[socket] = mutableListOf(data)
                    true
                } else {
                    queue.add(data)
                    false
                }
            }
            if (startDrain) {
                executorService.execute {
                    drainSends(socket)
                }
            }
            return null
        }
        return "TCP Socket with socketId $socketId does not exist"
    }

    private fun drainSends(socket: TcpSocket) {
        while (true) {
            val data = synchronized(pendingSends) {
                val queue = pendingSends[socket]
                // The empty queue is removed under the lock sendMessage uses. A send that comes
                // afterwards finds no queue and starts a new drainer, so no data is left in a
                // queue that nothing drains.
                if (queue == null || queue.isEmpty()) {
                    pendingSends.remove(socket)
                    return
                }
                queue.removeAt(0)
            }
            socket.send(data)
        }
    }

    fun createSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            return "TCP Socket with socketId $socketId already exist"
        }
        tcpSockets.add(TcpSocket(socketId, this))
        return null
    }

    private object CachedExecutorFactory : () -> ExecutorService {
        override fun invoke(): ExecutorService {
            return Executors.newCachedThreadPool()
        }
    }

    private object SocketListFactory : () -> MutableList<TcpSocket> {
        override fun invoke(): MutableList<TcpSocket> {
            return mutableListOf()
        }
    }
}
