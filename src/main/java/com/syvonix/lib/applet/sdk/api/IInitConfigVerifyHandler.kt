package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * Host hook verifying an offline SDK key: it gets the encrypted challenge and answers with a map
 * holding its "sign".
 */
interface IInitConfigVerifyHandler {
    fun verify(context: Context, finStoreConfig: FinStoreConfig, encryptedContent: String): Map<String, Any?>?
}
