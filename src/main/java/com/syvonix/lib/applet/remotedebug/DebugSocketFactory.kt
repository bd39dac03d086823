/*
 * Lets OkHttp reach abstract-namespace local sockets. buildUrl records a made-up host for each
 * socket name. lookup resolves every host to loopback but keeps the host name. connect reads that
 * name back from the address, looks up the socket name in socketNames, and connects a LocalSocket.
 * Because of this, buildUrl must run before OkHttp connects to the URL.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * Lets OkHttp reach local (abstract namespace) sockets such as a WebView's DevTools socket: each
 * socket name gets a made-up host in the URLs of buildUrl, which this factory resolves and
 * connects to the local socket.
 */
class DebugSocketFactory : SocketFactory(), Dns {

    /**
     * Maps each made-up host to its socket name. It is written by buildUrl and read in connect.
     */
    private val socketNames = ConcurrentHashMap<String, String>()

    /** "http://<host of name>/path[/segment][/id]"; OkHttp turns it into ws for a WebSocket. */
    fun buildUrl(name: String, path: String, segment: String?, id: String?): String {
        // The hash is printed in hexadecimal. A hashCode of 255 gives "localff.debug", and -1
        // gives "localffffffff.debug".
        val host = "local${Integer.toHexString(name.hashCode())}.debug"
        socketNames[host] = name
        return listOfNotNull("http://$host", path, segment, id).joinToString("/")
    }

    override fun lookup(hostname: String): List<InetAddress> =
        listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))

    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(lookup(host)[0], port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address, port)

    /**
     * A Socket whose streams, timeouts and shutdowns all come from one LocalSocket.
     */
    private inner class LocalSocketAdapter : Socket() {
        private val localSocket = LocalSocket()
        private var connected = false

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val host = (endpoint as InetSocketAddress).hostString
            // A host that buildUrl never produced fails the connection with an IOException.
            val name = socketNames[host] ?: throw java.io.IOException("unknown debug host $host")
            // The timeout argument is not used.
            localSocket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
            // Tracked by hand because the base Socket never connects itself.
            connected = true
        }

        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)

        override fun isConnected(): Boolean = connected

        override fun getInputStream(): InputStream = localSocket.inputStream

        override fun getOutputStream(): OutputStream = localSocket.outputStream

        override fun setSoTimeout(timeout: Int) {
            localSocket.soTimeout = timeout
        }

        override fun getSoTimeout(): Int = localSocket.soTimeout

        override fun shutdownInput() = localSocket.shutdownInput()

        override fun shutdownOutput() = localSocket.shutdownOutput()

        override fun close() {
            localSocket.close()
            // Also closes the base Socket, so its closed state is correct.
            super.close()
        }
    }
}
