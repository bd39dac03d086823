package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.FinClipSDKCoreUtil

/**
 * Reads an applet QR code: the code carries the applet's start info, SM-encrypted, in its "info"
 * parameter (or as its whole text); decryptInfo turns that into the start info.
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    fun decrypt(
        context: Context,
        qrCode: String,
        storeConfigs: List<FinStoreConfig>?,
        callback: FinSimpleCallback<StartAppletDecryptRequest>
    ) {
        val info = Regex("[?&#]info=([^&#]+)").find(qrCode)?.groupValues?.get(1)?.let { Uri.decode(it) }
            ?: qrCode.takeUnless { it.contains("://") }
        if (info.isNullOrBlank()) {
            callback.onError(9000, context.getString(R.string.fin_applet_error_code_unknown))
            return
        }
        callback.onSuccess(StartAppletDecryptRequest(info))
    }

    /** Null when the info does not decrypt to start info. */
    fun decryptInfo(info: String): StartAppletDecryptInfo? {
        val json = FinClipSDKCoreUtil.getFinClipSDKCore().decodeContentBySM(info)
        if (json.isNullOrBlank()) {
            return null
        }
        return gSon.fromJson(json, StartAppletDecryptInfo::class.java)
    }
}
