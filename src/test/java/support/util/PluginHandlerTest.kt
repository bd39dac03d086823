package support.util

import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The byte-string helpers: public-suffix rule lookup and hex decoding. */
class PluginHandlerTest {

    private val rules = "ac.uk\nco.uk\ncom\nuk\n".encodeUtf8()

    private fun labels(vararg labels: String) = labels.map { it.encodeUtf8() }.toTypedArray()

    @Test
    fun findsTheRuleOfTheJoinedLabels() {
        assertEquals("co.uk", PluginHandler.findRule(rules, labels("shop", "co", "uk"), 1))
        assertEquals("uk", PluginHandler.findRule(rules, labels("uk"), 0))
        assertNull(PluginHandler.findRule(rules, labels("org", "uk"), 0))
    }

    @Test
    fun decodesHexOfEvenLengthOnly() {
        assertEquals("a5ff", PluginHandler.hexToByteString("A5ff").hex())
        try {
            PluginHandler.hexToByteString("abc")
            throw AssertionError("odd length accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
