/*
 * Runs a small WebSocket server on the loopback address, starts remote debugging of a launched
 * applet against it, and checks the protocol from the server's side. A daemon thread accepts one
 * client and answers its upgrade. It then decodes the incoming frames and queues each text payload
 * in received. send can write text frames back only once that thread has set out. The test reads
 * the applet's connect message first, then sends peer-closed events and expects the exit dialog
 * only for the applet's own channel.
 */
package com.syvonix.lib.applet.remotedebug

import android.util.Base64
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.widget.ExitConfirmDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** A remote-debug applet joins the debugger's channel over a WebSocket and leaves when its peer goes. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugTest {

    @get:Rule
    val runtime = AppletRuntime()

    /** A one-client WebSocket server on 127.0.0.1 keeping the text frames it receives. */
    private class DebugServer : AutoCloseable {
        // Port 0 lets the system choose a free port, which the test reads back through localPort.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val received = LinkedBlockingQueue<String>()
        // Set only after the 101 response has gone out, and volatile because the accepting thread
        // writes it while the test thread reads it; send before the client connects fails on
        // out!!.
        @Volatile var out: OutputStream? = null
        private lateinit var socket: Socket

        init {
            thread(isDaemon = true) {
                socket = server.accept()
                val input = DataInputStream(socket.getInputStream())
                val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
                val key = headers.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(":").trim()
                // The accept value is the Base64 of the SHA-1 of the client's key with the fixed
                // WebSocket GUID appended, which the client checks before treating the connection
                // as open.
                val accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()), Base64.NO_WRAP)
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                    "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
                out = socket.getOutputStream()
                try {
                    while (true) {
                        val opcode = input.readUnsignedByte() and 0x0f
                        val second = input.readUnsignedByte()
                        // A 7-bit length of 126 or 127 means the real length follows in 2 or 8
                        // bytes; a second byte of 0xFE, for example, is a masked frame with a
                        // 16-bit length.
                        var length = (second and 0x7f).toLong()
                        if (length == 126L) length = input.readUnsignedShort().toLong()
                        if (length == 127L) length = input.readLong()
                        val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
                        val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                        // Payload byte i is XORed with mask byte i % 4, so byte 5 uses mask[1];
                        // the mask is read only when the second byte's high bit is set.
                        for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                        if (opcode == 1) received.add(String(payload))
                        if (opcode == 8) break
                    }
                } catch (e: Exception) {
                }
            }
        }

        private fun readLine(input: DataInputStream): String {
            val line = StringBuilder()
            while (true) {
                val c = input.readUnsignedByte()
                if (c == '\n'.code) return line.toString().trimEnd('\r')
                line.append(c.toChar())
            }
        }

        fun send(text: String) {
            val bytes = text.toByteArray()
            synchronized(this) {
                // 0x81 is a final, unfragmented text frame, and the length goes unmasked into the
                // second byte alone, so each sent text must stay under 126 bytes; the lock keeps
                // frames from interleaving.
                out!!.write(byteArrayOf(0x81.toByte(), bytes.size.toByte()) + bytes)
                out!!.flush()
            }
        }

        override fun close() = server.close()
    }

    private fun peerClosed(channelId: String) =
        """{"type":2,"data":{"event":"peerSocketClosed","data":{"channelId":"$channelId"}}}"""

    @Test
    fun joinsTheChannelAndStopsWhenItsPeerCloses() {
        DebugServer().use { server ->
            runtime.launch()
            // What the service engine of a "remoteDebug" applet does when it resumes.
            val debugInfo = DebugInfo("channel-1", "ws://127.0.0.1:${server.server.localPort}/debug")
            RemoteDebugManager.startDebugging(runtime.activity, runtime.host, debugInfo.channelId, listOfNotNull(debugInfo.url))

            runtime.waitUntil { server.received.isNotEmpty() }
            val connect = JSONObject(server.received.poll()!!)
            assertEquals(2, connect.getInt("type"))
            assertEquals("connect", connect.getJSONObject("data").getString("event"))
            assertEquals("channel-1", connect.getJSONObject("data").getJSONObject("data").getString("channelId"))

            server.send(peerClosed("channel-2"))
            // Gives the client time to receive the other channel's event before checking that no
            // dialog appeared.
            Thread.sleep(300)
            runtime.idle()
            assertNull(ShadowDialog.getLatestDialog())
            server.send(peerClosed("channel-1"))
            runtime.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue(ShadowDialog.getLatestDialog() is ExitConfirmDialog)
        }
    }
}
