/*
 * Tests the WebSocket bridge calls against a one-connection server on a free loopback port. The
 * server's daemon thread answers the HTTP upgrade, then reads masked client frames and echoes
 * them. A text frame "bye" is the exception: it gets a close frame with no code. Before launch,
 * two tests write the applet record with a socket domain list holding the server URL, since
 * createSocketTask checks URLs against it. Each test then follows state changes through the
 * onSocketTaskStateChange service events.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

/** createSocketTask, sendSocketMessage and closeSocket through the bridge, against an echo server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WebSocketApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /** Answers the upgrade, then sends every text frame back until the client closes; "bye" gets a close frame without a code. */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).also { server ->
        thread(isDaemon = true) {
            // Reads fail once the client drops the connection or stop() closes the server, and
            // runCatching ends the thread without failing the test.
            runCatching {
                server.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    val out = socket.getOutputStream()
                    // Collects header lines up to the blank line that ends the upgrade request; a
                    // null at end of stream also stops the sequence.
                    val request = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                    // The header name is matched case-insensitively, and the trimmed text after
                    // the first colon is the client's key.
                    val key = request.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(":").trim()
                    // The accept value is the Base64 SHA-1 of the key joined with the protocol's
                    // fixed suffix, and the client rejects the upgrade on any other value.
                    val accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
                    )
                    out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
                    while (true) {
                        // The low four bits of the first byte are the opcode: 1 is text and 8 is
                        // close.
                        val opcode = input.readUnsignedByte() and 0x0f
                        val length = input.readUnsignedByte() and 0x7f // the client's frames here are short and masked
                        // Client frames carry a four-byte mask after the length byte, which is
                        // read before the payload.
                        val mask = ByteArray(4).also { input.readFully(it) }
                        val payload = ByteArray(length).also { input.readFully(it) }
                        // Unmasks in place: byte i is XORed with mask byte i mod 4, so "hello" is
                        // restored from its five masked bytes.
                        for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                        // Server frames go out unmasked with the final-frame bit (0x80) set. The
                        // two bytes 0x88, 0 make a close frame with an empty payload.
                        if (opcode == 1 && String(payload) == "bye") out.write(byteArrayOf(0x88.toByte(), 0)) else out.write(byteArrayOf((0x80 or opcode).toByte(), length.toByte()) + payload)
                        // The client's close frame has just been echoed, so the connection is
                        // done.
                        if (opcode == 8) break
                    }
                }
            }
        }
    }
    /**
     * Both the domain list entry and the task URLs are built from the port the server got.
     */
    private val url = "ws://127.0.0.1:${server.localPort}"

    @After
    fun stop() {
        server.close()
    }

    /**
     * Parses the recorded state-change events and keeps those whose state field matches, such as
     * open, message, close or error.
     */
    private fun states(state: String) =
        runtime.serviceEvents("onSocketTaskStateChange").map { JSONObject(it) }.filter { it.getString("state") == state }

    @Test
    fun echoesAMessageAndCloses() {
        // The record must be written before launch so that the applet starts with the server URL
        // in its socket domain list.
        File(runtime.dataDir, "applets/demo/applet.json").writeText(
            """{"name":"Demo","version":"1.0.0","sequence":1,"codeId":"demo","groupId":"demo-group",
               "customData":{"appRuntimeDomain":{"service":{"socket":["$url"]}}}}"""
        )
        runtime.launch()
        // The /echo URL is accepted because it starts with the listed URL.
        assertEquals("createSocketTask:ok", runtime.invoke("createSocketTask", """{"url":"$url/echo","socketId":"s1"}""").getString("errMsg"))
        runtime.waitUntil { states("open").isNotEmpty() }
        assertEquals("sendSocketMessage:ok", runtime.invoke("sendSocketMessage", """{"socketId":"s1","data":"hello"}""").getString("errMsg"))
        // The echo comes back as a message state event whose data is the text that was sent.
        runtime.waitUntil { states("message").isNotEmpty() }
        assertEquals("hello", states("message").single().getString("data"))
        // Code 1000 is a normal close, and "bye" travels only as the close reason, so the server
        // echoes the close instead of answering with a codeless one.
        assertEquals("closeSocket:ok", runtime.invoke("closeSocket", """{"socketId":"s1","code":1000,"reason":"bye"}""").getString("errMsg"))
        runtime.waitUntil { states("close").isNotEmpty() }
        assertEquals(1000, states("close").single().getInt("code"))
        assertEquals("s1", states("close").single().getString("socketId"))
    }

    @Test
    fun closesWhenTheServerClosesWithoutACode() {
        File(runtime.dataDir, "applets/demo/applet.json").writeText(
            """{"name":"Demo","version":"1.0.0","sequence":1,"codeId":"demo","groupId":"demo-group",
               "customData":{"appRuntimeDomain":{"service":{"socket":["$url"]}}}}"""
        )
        runtime.launch()
        runtime.invoke("createSocketTask", """{"url":"$url/echo","socketId":"s1"}""")
        runtime.waitUntil { states("open").isNotEmpty() }
        // Sent as a text frame, "bye" makes the server answer with a close frame that has no code.
        runtime.invoke("sendSocketMessage", """{"socketId":"s1","data":"bye"}""")
        // Waits for either outcome, so a failure shows up as an error event instead of a timeout.
        runtime.waitUntil { states("close").isNotEmpty() || states("error").isNotEmpty() }
        // Comparing the list's text puts any error event into the failure message.
        assertEquals("[]", states("error").toString())
        // 1005 is the code reported for a close frame that carries no status code.
        assertEquals(1005, states("close").single().getInt("code"))
    }

    @Test
    fun refusesAUrlOutOfTheListAndAnInvalidCloseCode() {
        runtime.launch()
        // No socket domain list is written in this test, so the URL is refused.
        assertEquals(
            "createSocketTask:fail url not in domain list",
            runtime.invoke("createSocketTask", """{"url":"$url","socketId":"s1"}""").getString("errMsg")
        )
        // Socket s1 was never created, yet the code check alone answers, so 1001 fails before any
        // socket is looked up.
        assertEquals(
            "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999",
            runtime.invoke("closeSocket", """{"socketId":"s1","code":1001}""").getString("errMsg")
        )
    }
}
