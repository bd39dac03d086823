package app.compat

import app.fallback.FallbackHandler1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import track.CrashHandler
import util.sort.NaturalComparator
import java.io.File
import java.nio.file.Files

/** The merged helpers: the crash-log writer, the fallback handlers and the natural order. */
@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    @Test
    fun writesTheCrashReportWithItsStackTrace() {
        val log = File(Files.createTempDirectory("crash").toFile(), "logs/crash.log")
        DispatchRunnable(16, CrashHandler(lazyOf(log.path)), IllegalStateException("boom")).run()
        val report = log.readText()
        assertTrue(report, report.contains("=== NATIVE CRASH REPORT ===") && report.contains("boom"))
    }

    @Test
    fun fallbackHandlersThrowForTheUnhandledCall() {
        try {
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
        items.sortWith(NaturalComparator.naturalOrder.reversed())
        assertEquals(listOf("c", "b", "a"), items)
        assertEquals(NaturalComparator.naturalOrder, NaturalComparator.reverseOrder.reversed())
    }
}
