/*
 * Runs the UDP bridge calls of a launched applet against a real datagram socket on a free loopback
 * port, whose daemon thread echoes the first datagram it receives. The first test creates socket
 * u1, binds it to a port the system picks and sends Base64 text to the echo port. It then waits
 * for the onUDPMessage service event that carries the echoed payload. The second test shows that
 * an unbound socket fails a send, and that a bound one fails a message that isn't valid Base64.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Base64
import kotlin.concurrent.thread

/** createUDPSocket, bindUDPPort, sendUDPMessage and closeUDPSocket through the bridge, against an echo socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UdpApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /** Sends the first datagram back to its sender. */
    private val echo = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).also { socket ->
        thread(isDaemon = true) {
            // Closing the socket in stop() makes receive throw, and runCatching swallows that, so
            // the thread ends quietly in a test that never sends.
            runCatching {
                // The 1024-byte buffer caps the echoed datagram, and receive cuts off anything
                // longer.
                val packet = DatagramPacket(ByteArray(1024), 1024)
                socket.receive(packet)
                // Replying to packet.socketAddress sends the echo back to whatever port u1 was
                // bound to, and only the first packet.length bytes go back.
                socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
            }
        }
    }

    @After
    fun stop() {
        echo.close()
    }

    @Test
    fun sendsAMessageAndReceivesTheEcho() {
        runtime.launch()
        assertEquals("createUDPSocket:ok", runtime.invoke("createUDPSocket", """{"socketId":"u1"}""").getString("errMsg"))
        // The bind names no port, so a free one is chosen, and the answer must report it as a
        // positive number.
        val port = runtime.invoke("bindUDPPort", """{"socketId":"u1"}""").getInt("port")
        assertTrue(port > 0)
        val ping = Base64.getEncoder().encodeToString("ping".toByteArray())
        // The echo socket was bound to port 0, so its real port is read at run time.
        val sent = runtime.invoke("sendUDPMessage", """{"socketId":"u1","address":"127.0.0.1","port":${echo.localPort},"message":"$ping"}""")
        assertEquals("sendUDPMessage:ok", sent.getString("errMsg"))
        // The echo arrives asynchronously, so the test polls until the event has been recorded.
        runtime.waitUntil { runtime.serviceEvents("onUDPMessage").isNotEmpty() }
        val message = JSONObject(runtime.serviceEvents("onUDPMessage").single())
        assertEquals(ping, message.getString("message"))
        // The event's port is the sender's port, which is the echo socket's port.
        assertEquals(echo.localPort, message.getInt("port"))
        assertEquals("u1", message.getString("socketId"))
        assertEquals("closeUDPSocket:ok", runtime.invoke("closeUDPSocket", """{"socketId":"u1"}""").getString("errMsg"))
    }

    @Test
    fun failsASendThatSendsNothing() {
        runtime.launch()
        runtime.invoke("createUDPSocket", """{"socketId":"u1"}""")
        val to = """"socketId":"u1","address":"127.0.0.1","port":${echo.localPort}"""
        // AQID is valid Base64 for three bytes, so this failure comes only from the socket being
        // unbound.
        assertEquals("sendUDPMessage:fail Socket is not bound", runtime.invoke("sendUDPMessage", """{$to,"message":"AQID"}""").getString("errMsg"))
        runtime.invoke("bindUDPPort", """{"socketId":"u1"}""")
        // A single Base64 character cannot make up a byte, so decoding fails once the socket is
        // bound.
        assertEquals("sendUDPMessage:fail message is not valid Base64", runtime.invoke("sendUDPMessage", """{$to,"message":"A"}""").getString("errMsg"))
    }
}
