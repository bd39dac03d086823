/*
 * Checks that an SDK key built from this app's package name and plain fields joined by "&" fails
 * both the package-name and the signature verification. It also checks that the key is not treated
 * as an offline key.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.lib.applet.client.FinStoreConfig
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SDKKeyVerifierTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun refusesAKeyThatDoesNotDecodeForThisApp() {
        val sdkKey = "1&${context.packageName}&2&1&0&1"
        val config = FinStoreConfig(sdkKey, "secret", "http://127.0.0.1:8080", "http://127.0.0.1:8080",
            "/api/v1/mop/", "", "MD5")

        assertFalse(SDKKeyVerifier.verifyPackageName(context, config, null, sdkKey))
        assertFalse(SDKKeyVerifier.verifyPackageSignature(context, config, null, sdkKey))
        assertFalse(SDKKeyVerifier.isOfflineSdkKey(sdkKey))
    }
}
