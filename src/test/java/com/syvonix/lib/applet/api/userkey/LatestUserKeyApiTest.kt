/*
 * Launches the sample applet and calls getLatestUserKey and sm4Encrypt through the bridge. The key
 * is checked for shape, version and expiry, and a second call is checked to return the same key
 * after the applet's record file has been deleted. The SM4 result is decrypted with the crypto
 * utility's SM decoding to prove a round trip.
 */
package com.syvonix.lib.applet.api.userkey

import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The user's key from the store stand-in, and SM4 encryption, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class LatestUserKeyApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun getLatestUserKeyAnswersTheStoresKeyAndKeepsItUntilItExpires() {
        runtime.launch()
        val key = runtime.invoke("getLatestUserKey")
        assertEquals(key.toString(), "getLatestUserKey:ok", key.getString("errMsg"))
        // 32 lowercase hex characters, which is 16 bytes of key.
        assertTrue(key.getString("encryptKey").matches(Regex("[0-9a-f]{32}")))
        assertEquals(1, key.getInt("version"))
        // The expiry lies in the future, so the cached key is still valid for the second call.
        assertTrue(key.getLong("expireTime") > System.currentTimeMillis())
        // Served from the cache while valid: the store is not asked again.
        File(runtime.dataDir, "applets/demo/applet.json").delete()
        assertEquals(key.getString("encryptKey"), runtime.invoke("getLatestUserKey").getString("encryptKey"))
    }

    @Test
    fun sm4EncryptAnswersTheCipherTextOfThePlainText() {
        runtime.launch()
        val result = runtime.invoke("sm4Encrypt", """{"plainText":"hello applet"}""").getString("result")
        assertEquals("hello applet", FinClipCryptoUtil.getInstance().decodeContentBySM(result))
        // An absent plainText is reported with the same "empty" message.
        assertEquals("sm4Encrypt:fail plainText is empty", runtime.invoke("sm4Encrypt", "{}").getString("errMsg"))
    }
}
