/*
 * Tests the TCP socket APIs end to end against a local echo server reached through the JVM's SOCKS
 * support. The echo server starts with the test instance, on its own thread. @Before installs a
 * ProxySelector that sends the remote address to that server and then launches the runtime; @After
 * restores the selector and closes the server. Socket events reach the service as onTCPEvent,
 * which tests filter by type and wait for, since connects, messages and closes arrive
 * asynchronously.
 */
package com.syvonix.lib.applet.api.tcpsocket

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.Base64
import kotlin.concurrent.thread

/**
 * createTCPSocket, connectTCPSocket, sendTCPMessage and closeTCPSocket through the bridge.
 * The SDK refuses peers on loopback and the device's own address, so the echo server on
 * 127.0.0.1 is a SOCKS5 proxy the JVM routes one documentation address (RFC 5737, never
 * contacted) through: the socket sees a remote peer, the bytes stay on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class TcpSocketTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * The address the applet connects to. The selector below maps it to the echo server, so this
     * address itself is never reached.
     */
    private val remote = "192.0.2.1"

    /** Takes the SOCKS5 greeting and connect request, then echoes every byte; closes after "bye". */
    private val echo = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).also { server ->
        thread(isDaemon = true) {
            // runCatching ends the thread quietly when @After closes the server or the connection
            // drops during a read.
            runCatching {
                // Accepts a single connection and closes it when the loop ends.
                server.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    val out = socket.getOutputStream()
                    // SOCKS5 greeting: a version byte, then a count and that many offered method
                    // bytes.
                    input.readUnsignedByte() // VER
                    input.readFully(ByteArray(input.readUnsignedByte())) // the auth methods offered
                    // Replies with version 5 and method 0, meaning no authentication.
                    out.write(byteArrayOf(5, 0))
                    // The IPv4 connect request is 10 bytes. Its target is read and thrown away, so
                    // whatever port the applet asks for ends up at this server.
                    input.readFully(ByteArray(10)) // VER CMD RSV ATYP=IPv4, address, port
                    // Success reply with a zeroed bound address and port.
                    out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    val buffer = ByteArray(4096)
                    while (true) {
                        val n = input.read(buffer)
                        // Each read is compared whole with bye, so bye closes the connection only
                        // when it arrives as a read of its own. End of stream also ends the loop.
                        if (n < 0 || String(buffer, 0, n) == "bye") break
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
    }
    /**
     * Used both as the SOCKS proxy port and as the port handed to connectTCPSocket, where the
     * proxy ignores it.
     */
    private val port = echo.localPort
    private val systemSelector = ProxySelector.getDefault()

    @Before
    fun routeRemoteThroughEcho() {
        // Java's socket connect asks the default selector with a socket URI, so only that scheme
        // to the remote host is routed to the echo server; every other request keeps the system's
        // answer.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.scheme == "socket" && uri.host == remote) listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                else systemSelector.select(uri)

            // No retry bookkeeping is needed, so connection failures are ignored here.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        runtime.launch()
    }

    @After
    fun stop() {
        // Restores the JVM-wide selector so later tests connect normally, then frees the port.
        // Closing also ends the echo thread's accept or read.
        ProxySelector.setDefault(systemSelector)
        echo.close()
    }

    /**
     * Parses every onTCPEvent sent so far and keeps those of one type. Each call reparses, so
     * inside waitUntil it sees events that arrived since the last check.
     */
    private fun events(type: String) =
        runtime.serviceEvents("onTCPEvent").map { JSONObject(it) }.filter { it.getString("type") == type }

    @Test
    fun echoesAMessage() {
        assertEquals("createTCPSocket:ok", runtime.invoke("createTCPSocket", """{"socketId":"t1"}""").getString("errMsg"))
        assertEquals("connectTCPSocket:ok", runtime.invoke("connectTCPSocket", """{"socketId":"t1","address":"$remote","port":$port}""").getString("errMsg"))
        // The connection is reported asynchronously, so the message is sent only after onConnect.
        runtime.waitUntil { events("onConnect").isNotEmpty() }
        // Messages cross the bridge as Base64 text in both directions.
        val ping = Base64.getEncoder().encodeToString("ping".toByteArray())
        assertEquals("sendTCPMessage:ok", runtime.invoke("sendTCPMessage", """{"socketId":"t1","message":"$ping"}""").getString("errMsg"))
        runtime.waitUntil { events("onMessage").isNotEmpty() }
        val message = events("onMessage").single().getJSONObject("payload")
        assertEquals(ping, message.getString("message"))
        // The reported peer is the remote address, not the proxy on 127.0.0.1.
        assertEquals(remote, message.getJSONObject("remoteInfo").getString("address"))
        assertEquals("closeTCPSocket:ok", runtime.invoke("closeTCPSocket", """{"socketId":"t1"}""").getString("errMsg"))
        // Closing from the applet side yields exactly one onClose, carrying socketId at the top
        // level.
        assertEquals("t1", events("onClose").single().getString("socketId"))
    }

    @Test
    fun closesWhenThePeerCloses() {
        runtime.invoke("createTCPSocket", """{"socketId":"t1"}""")
        runtime.invoke("connectTCPSocket", """{"socketId":"t1","address":"$remote","port":$port}""")
        runtime.waitUntil { events("onConnect").isNotEmpty() }
        val bye = Base64.getEncoder().encodeToString("bye".toByteArray())
        // bye makes the echo server close its side, and the socket must report that as onClose
        // without any closeTCPSocket call.
        runtime.invoke("sendTCPMessage", """{"socketId":"t1","message":"$bye"}""")
        runtime.waitUntil { events("onClose").isNotEmpty() }
        assertEquals("t1", events("onClose").single().getString("socketId"))
    }

    @Test
    fun refusesLoopbackAndForbiddenPorts() {
        runtime.invoke("createTCPSocket", """{"socketId":"a"}""")
        runtime.invoke("createTCPSocket", """{"socketId":"b"}""")
        // a is refused for its loopback address, and b for port 3306 even though its address is
        // routed. Both fail with errCode -4 in the payload.
        runtime.invoke("connectTCPSocket", """{"socketId":"a","address":"127.0.0.1","port":$port}""")
        runtime.invoke("connectTCPSocket", """{"socketId":"b","address":"$remote","port":3306}""")
        // Both errors arrive asynchronously, so the test waits for two before checking them.
        runtime.waitUntil { events("onError").size == 2 }
        assertEquals(listOf(-4, -4), events("onError").map { it.getJSONObject("payload").getInt("errCode") })
    }
}
