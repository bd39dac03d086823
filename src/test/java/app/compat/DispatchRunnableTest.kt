/*
 * Drives DispatchRunnable's kinds through fakes: a temporary crash log, a BinaryMessenger that
 * records decoded events or error codes, and a MethodChannel.Result that records replies as
 * strings. Each test builds the runnable from a kind number, a target and a value, runs it inline,
 * and checks what reached the fake.
 */
package app.compat

import app.fallback.FallbackHandler1
import camera.StartResult
import channel.EventSinkImpl
import channel.StreamChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import plugin.EventPayload
import scanner.AlreadyStartedException
import scanner.BarcodeStreamHandler
import scanner.CameraOpenException
import scanner.NoCameraException
import scanner.ScanRequestHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import track.CrashHandler
import util.sort.NaturalComparator
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/** The merged helpers: the scanner's replies and events, the crash-log writer, the fallback handlers and the natural order. */
@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    @Test
    fun writesTheCrashReportWithItsStackTrace() {
        // The logs directory does not exist yet, so the test passes only if the writer creates it.
        val log = File(Files.createTempDirectory("crash").toFile(), "logs/crash.log")
        DispatchRunnable(16, CrashHandler(lazyOf(log.path)), IllegalStateException("boom")).run()
        val report = log.readText()
        assertTrue(report, report.contains("=== NATIVE CRASH REPORT ===") && report.contains("boom"))
    }

    @Test
    fun fallbackHandlersThrowForTheUnhandledCall() {
        try {
            // Any fallback handler is expected to throw IllegalStateException whose message names
            // the call.
            FallbackHandler1.INSTANCE.handle("call", null)
            throw AssertionError("handled")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("call"))
        }
    }

    @Test
    fun naturalOrderReversesToTheOtherInstance() {
        @Suppress("UNCHECKED_CAST")
        val items = mutableListOf("b", "c", "a") as MutableList<Comparable<Any>>
        // naturalOrder reversed sorts b, c, a into c, b, a, and reversing reverseOrder gives back
        // naturalOrder.
        items.sortWith(NaturalComparator.naturalOrder.reversed())
        assertEquals(listOf("c", "b", "a"), items)
        assertEquals(NaturalComparator.naturalOrder, NaturalComparator.reverseOrder.reversed())
    }

    /** Replies of a method call, as "success:<value>" or "error:<code>". */
    private class Replies : MethodChannel.Result {
        val got = mutableListOf<String>()
        override fun success(result: Any?) { got += "success:$result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got += "error:$errorCode" }
        override fun notImplemented() { got += "notImplemented" }
    }

    @Test
    fun barcodeEventsAndErrorsReachTheListeningSinkOnly() {
        val sent = mutableListOf<Any?>()
        val messenger = object : BinaryMessenger {
            override fun send(channel: String, message: ByteBuffer, callback: BinaryMessenger.BinaryReply?) {
                // An event decodes to its payload; an error envelope throws FlutterException, and
                // its code is recorded instead.
                sent += try { JSONMethodCodec.INSTANCE.decodeEnvelope(message) } catch (e: FlutterException) { e.code }
            }
            override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {}
        }
        val handler = EventSinkImpl.RequestHandler(StreamChannel(messenger, "scanner/event"))
        val scanner = BarcodeStreamHandler().apply { eventSink = EventSinkImpl(handler) }
        // Marking the sink active makes it the one that events reach.
        handler.activeSink.set(scanner.eventSink)
        DispatchRunnable(6, scanner, EventPayload("barcode", listOf("123"))).run()
        DispatchRunnable(5, scanner, "unreadable").run()
        // Once hasEnded is set, the kind 4 and kind 5 dispatches are expected to send nothing, so
        // only two entries arrive.
        scanner.eventSink!!.hasEnded.set(true)
        DispatchRunnable(4, scanner, "late").run()
        DispatchRunnable(5, scanner, "late").run()
        assertEquals(listOf(mapOf("name" to "barcode", "data" to listOf("123")), "MOBILE_SCANNER_BARCODE_ERROR"), sent)
    }

    @Test
    fun analyzeImageIsAnsweredOnce() {
        val replies = Replies()
        val request = ScanRequestHandler().apply { pendingResult = replies }
        // Kind 10 is expected to answer with the barcode map and clear the pending reply, so the
        // kind 7 call after it sends nothing.
        DispatchRunnable(10, request, listOf("123")).run()
        DispatchRunnable(7, request, "again").run()
        assertEquals(listOf("success:{name=barcode, data=[123]}"), replies.got)
        request.pendingResult = replies
        // With the reply set again, kind 7 on an unreadable value answers with the barcode error
        // code.
        DispatchRunnable(7, request, "unreadable").run()
        assertEquals("error:MOBILE_SCANNER_BARCODE_ERROR", replies.got.last())
    }

    @Test
    fun startRepliesWithTheCameraOrItsErrorCode() {
        val replies = Replies()
        // The StartResult fields are expected in the reply map: texture id 7, and a size of 640 by
        // 480 as doubles.
        DispatchRunnable(8, replies, StartResult(7, 640.0, 480.0, 0, false, 90, 0, 2, 1)).run()
        assertTrue(replies.got[0], replies.got[0].startsWith("success:{textureId=7, size={width=640.0, height=480.0}"))
        listOf(AlreadyStartedException(), CameraOpenException(), NoCameraException(), RuntimeException())
            .forEach { DispatchRunnable(9, it, replies).run() }
        assertEquals(
            listOf("ALREADY_STARTED", "CAMERA", "NO_CAMERA", "GENERIC").map { "error:MOBILE_SCANNER_${it}_ERROR" },
            replies.got.drop(1),
        )
    }
}
