/*
 * Checks PluginHandler's helpers. findRule matches labels joined from an index against
 * newline-separated rules, the hex and UTF-8 helpers build okio ByteStrings, and
 * deleteSpansAroundSelection removes a whole Span at the caret. encode writes a GIF drawable's
 * bytes to a file, or answers false when it cannot.
 */
package support.util

import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.inputmethod.BaseInputConnection
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.gif.GifDrawable
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import spans.Span
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/** The byte-string helpers, the text-input span deletion and the GIF encoder. */
@RunWith(RobolectricTestRunner::class)
class PluginHandlerTest {

    private val rules = "ac.uk\nco.uk\ncom\nuk\n".encodeUtf8()

    private fun labels(vararg labels: String) = labels.map { it.encodeUtf8() }.toTypedArray()

    @Test
    fun findsTheRuleOfTheJoinedLabels() {
        // From index 1, shop, co, uk join to co.uk, a listed rule. From index 0, org, uk join to
        // org.uk, which is not listed, and the shorter uk rule is not returned instead.
        assertEquals("co.uk", PluginHandler.findRule(rules, labels("shop", "co", "uk"), 1))
        assertEquals("uk", PluginHandler.findRule(rules, labels("uk"), 0))
        assertNull(PluginHandler.findRule(rules, labels("org", "uk"), 0))
    }

    @Test
    fun decodesHexOfEvenLengthOnly() {
        // Digits of either case decode; hex() prints lower case, so A5ff comes back as a5ff.
        assertEquals("a5ff", PluginHandler.hexToByteString("A5ff").hex())
        try {
            // Three digits cannot make whole bytes, so the call must throw
            // IllegalArgumentException.
            PluginHandler.hexToByteString("abc")
            throw AssertionError("odd length accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun encodesUtf8() {
        assertEquals("e4bda0", PluginHandler.utf8ToByteString("你").hex())
    }

    @Test
    fun deletesTheWholeSpanAroundTheCaret() {
        val text = SpannableStringBuilder("say @bob hi")
        // The span covers characters 4 to 8, the text @bob, and the caret is placed at its end.
        text.setSpan(object : Span {}, 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(text, 8)
        val ic = BaseInputConnection(View(RuntimeEnvironment.getApplication()), true)
        // A one-character delete before the caret removes all four span characters and returns
        // true.
        assertTrue(PluginHandler.deleteSpansAroundSelection(ic, text, 1, 0, true))
        assertEquals("say  hi", text.toString())
        // The span is gone after the first delete, and this call with false returns false without
        // changing the text.
        assertFalse(PluginHandler.deleteSpansAroundSelection(ic, text, 1, 0, false))
    }

    @Test
    fun writesTheGifBytesOrAnswersFalse() {
        val bytes = byteArrayOf(0x47, 0x49, 0x46, 0x38)
        val gif = Resource { GifDrawable(ByteBuffer.wrap(bytes)) }
        val file = File(Files.createTempDirectory("gif").toFile(), "a.gif")
        // The written file must hold exactly the drawable's bytes.
        assertTrue(PluginHandler(0).encode(gif, file, Options()))
        assertArrayEquals(bytes, file.readBytes())
        // The target lies under a regular file, so it cannot be created, and encode answers false
        // instead of throwing.
        assertFalse(PluginHandler(0).encode(gif, File(file, "not-a-dir/b.gif"), Options()))
    }
}
