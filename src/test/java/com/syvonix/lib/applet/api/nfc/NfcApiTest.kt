/*
 * Drives the SDK's NFC APIs through the runtime's bridge, against a Robolectric NFC adapter and a
 * hand-built Tag whose service side is a dynamic proxy. Tests first enable the adapter, start
 * discovery and dispatch the tag, then idle the main looper before they read the onNFCDiscovered
 * event or call the tech APIs. connectNFCTech must come before sak, atqa or transceive calls. The
 * proxy records each call into asked, so tests can check which tag operations were reached. The
 * last test hands the same tag to the NDEF dispatch screen directly through an intent.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import java.lang.reflect.Proxy
import java.util.Collections

/** NFC discovery and the tag technologies through the bridge, and the NDEF dispatch screen. */
@RunWith(RobolectricTestRunner::class)
class NfcApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * This single URI record seeds the tag's NDEF extras and is also what ndefRead answers, so
     * discovery and the dispatch screen see the same message.
     */
    private val message = NdefMessage(NdefRecord.createUri("https://example.com/a"))

    /** What the tag was asked, through the NFC service's side of the tag. */
    private val asked: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Stands in for the NFC service's binder side of the tag: each call is recorded by name, then
     * answered by method name. Status checks answer true, and connect, reconnect and setTimeout
     * answer 0. transceive answers success with the command (args[1]) placed behind the bytes 0x90
     * 0x00. hashCode and equals use identity so the proxy behaves as an ordinary key. Any other
     * method answers null.
     */
    private val tagService = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { proxy, method, args ->
        asked.add(method.name)
        when (method.name) {
            "isTagUpToDate", "isPresent", "isNdef" -> true
            "connect", "reconnect", "setTimeout" -> 0
            "transceive" -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, byteArrayOf(0x90.toByte(), 0) + (args[1] as ByteArray))
            "ndefRead" -> message
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            else -> null
        }
    } as INfcTag

    /** An NFC-A tag with an NDEF message (extras as the NFC service gives them). */
    private val tag = Tag(
        byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF),
        arrayOf(
            Bundle().apply { putShort("sak", 8); putByteArray("atqa", byteArrayOf(4, 0)) },
            Bundle().apply { putParcelable("ndefmsg", message); putInt("ndefmaxlength", 716); putInt("ndefcardstate", 2); putInt("ndeftype", 2) }
        ),
        1, 0L, tagService
    )

    /**
     * Marks the device as having NFC before asking for the default adapter, then returns its
     * shadow so tests can enable it or dispatch tags. The no-NFC test never calls this.
     */
    private fun adapter(): ShadowNfcAdapter {
        shadowOf(runtime.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        return shadowOf(NfcAdapter.getDefaultAdapter(runtime.activity))
    }

    /**
     * Enabling must come before startNFCDiscovery: with the feature present but the adapter
     * disabled, the start fails with 13001, as failuresCarryTheirNfcErrorCode shows.
     */
    private fun discover() {
        adapter().setEnabled(true)
        assertEquals("startNFCDiscovery:ok", runtime.invoke("startNFCDiscovery").getString("errMsg"))
        // The tag goes to the shadow adapter the way the system would hand it over. Idling then
        // runs the main-thread work still queued, so the onNFCDiscovered event reaches the service
        // before the caller reads it.
        adapter().dispatchTagDiscovered(tag)
        runtime.idle()
    }

    @Test
    fun discoverySendsTheTagWithItsNdefMessage() {
        runtime.launch()
        discover()
        // single() also asserts that exactly one discovery event was sent for the one dispatched
        // tag. Byte fields such as id and the record type arrive as Base64 text.
        val found = JSONObject(runtime.serviceEvents("onNFCDiscovered").single())
        assertEquals("AQIDBA==", found.getString("id"))
        // techs keeps the tag's technology order and gives the SDK's names for the TagTechnology
        // constants.
        assertEquals("""["NFC-A","NDEF"]""", found.getJSONArray("techs").toString())
        val record = found.getJSONArray("messages").getJSONObject(0)
        assertEquals(NdefRecord.TNF_WELL_KNOWN.toInt(), record.getInt("tnf"))
        assertEquals("VQ==", record.getString("type"))
        assertEquals("stopNFCDiscovery:ok", runtime.invoke("stopNFCDiscovery").getString("errMsg"))
        // Stopping discovery must also take the adapter out of reader mode.
        assertTrue(!adapter().isInReaderMode)
    }

    @Test
    fun nfcATechAnswersThroughTheTag() {
        runtime.launch()
        discover()
        // The connect call must succeed first; without it getNFCTechSak answers 13023, as the next
        // test shows.
        assertEquals("connectNFCTech:ok", runtime.invoke("connectNFCTech", """{"tech":"NFC-A"}""").getString("errMsg"))
        // sak and atqa come from the NFC-A extras Bundle given to the tag, not from the proxy.
        assertEquals(8, runtime.invoke("getNFCTechSak", """{"tech":"NFC-A"}""").getInt("sak"))
        assertEquals("BAA=", runtime.invoke("getNFCTechAtqa", """{"tech":"NFC-A"}""").getString("atqa"))
        // Robolectric's connect() keeps only a flag; the tag records its connected technology as the NFC service would.
        tag.setConnectedTechnology(TagTechnology.NFC_A)
        // Answers 90 00 followed by the command (00 A4).
        assertEquals("kAAApA==", runtime.invoke("transceiveNFCTech", """{"tech":"NFC-A","data":"AKQ="}""").getString("data"))
        // The close is checked, and the proxy must have seen a transceive call, so the answer came
        // through the tag service rather than from inside the SDK.
        assertEquals("closeNFCTech:ok", runtime.invoke("closeNFCTech", """{"tech":"NFC-A"}""").getString("errMsg"))
        assertTrue(asked.contains("transceive"))
    }

    @Test
    fun aClosedTechIsNotConnectedAndConnectsAgain() {
        runtime.launch()
        discover()
        val nfcA = """{"tech":"NFC-A"}"""
        assertEquals("connectNFCTech:ok", runtime.invoke("connectNFCTech", nfcA).getString("errMsg"))
        assertEquals("closeNFCTech:ok", runtime.invoke("closeNFCTech", nfcA).getString("errMsg"))
        // After close, the SDK reports the tech as disconnected and refuses tech calls with 13023.
        // The same tech can still be connected again.
        assertEquals(false, runtime.invoke("isNFCTechConnected", nfcA).getBoolean("isConnected"))
        assertEquals(13023, runtime.invoke("getNFCTechSak", nfcA).getInt("errCode"))
        assertEquals("connectNFCTech:ok", runtime.invoke("connectNFCTech", nfcA).getString("errMsg"))
    }

    @Test
    fun failuresCarryTheirNfcErrorCode() {
        runtime.launch()
        // Sets the NFC feature without enabling the adapter, so startNFCDiscovery fails with
        // 13001. Connecting before any tag was discovered fails with 13013.
        adapter()
        assertEquals(13001, runtime.invoke("startNFCDiscovery").getInt("errCode"))
        assertEquals(13013, runtime.invoke("connectNFCTech", """{"tech":"NFC-A"}""").getInt("errCode"))
        discover()
        // A second start while discovery is already running gives 13021.
        assertEquals(13021, runtime.invoke("startNFCDiscovery").getInt("errCode"))
        // A call on a tech that is not yet connected gives 13023, and an unknown tech name gives
        // 13014.
        assertEquals(13023, runtime.invoke("getNFCTechSak", """{"tech":"NFC-A"}""").getInt("errCode"))
        assertEquals(13014, runtime.invoke("connectNFCTech", """{"tech":"NFC-X"}""").getInt("errCode"))
        // NDEF is connected here, with its answer unchecked, so that 13024 is what
        // transceiveNFCTech answers for a connected NDEF tech.
        runtime.invoke("connectNFCTech", """{"tech":"NDEF"}""")
        assertEquals(13024, runtime.invoke("transceiveNFCTech", """{"tech":"NDEF","data":"AA=="}""").getInt("errCode"))
    }

    @Test
    fun discoveryFailsOnADeviceWithoutNfc() {
        runtime.launch()
        val result = runtime.invoke("startNFCDiscovery")
        // The NFC feature flag is left unset here. The whole result is the assertion message, so a
        // wrong code shows the full answer.
        assertEquals(result.toString(), 13000, result.getInt("errCode"))
    }

    @Test
    fun dispatchScreenReadsTheNdefTagAndCloses() {
        runtime.launch()
        // As in the NFC-A test, the tag's connected technology is set by hand, here to NDEF, so
        // the screen's read can reach ndefRead on the proxy.
        tag.setConnectedTechnology(TagTechnology.NDEF)
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
        // create() alone is enough: the screen has read the tag and is finishing by the end of
        // onCreate, with no resume.
        val activity = Robolectric.buildActivity(NfcDispatchActivity::class.java, intent).create().get()
        assertTrue(asked.contains("ndefRead"))
        assertTrue(activity.isFinishing)
        // The library's router scheme is empty (the host app sets it), so nothing is routed.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
