package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.StartAppletDecryptInfo

/**
 * Starts an applet from the encrypted start info of a QR code. decryptWith must run before
 * toFinAppInfo: the applet's identity comes from the decrypted info.
 */
class DecryptFinAppletRequest(val info: String, val qrCode: String) : IFinAppletRequest() {

    override val type: Type get() = Type.DECRYPT

    var themeStyle = 0
    var backgroundColorContent = 0

    private var decryptInfo: StartAppletDecryptInfo? = null

    /** errorCode and errorMsgRes are null when the failure has no specific cause. */
    class DecryptResult(
        val isSuccess: Boolean,
        val errorCode: Int? = null,
        val errorMsgRes: Int? = null,
        val decryptInfo: StartAppletDecryptInfo? = null
    )

    fun decryptWith(decryptor: FinAppletInfoDecryptor): DecryptResult {
        val result = try {
            decryptor.decryptInfo(info)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        decryptInfo = result
        return if (result == null) DecryptResult(false) else DecryptResult(true, decryptInfo = result)
    }

    internal override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also { appInfo ->
            decryptInfo?.let {
                appInfo.appId = it.appId
                appInfo.codeId = it.codeId
                appInfo.appType = it.type
                appInfo.sequence = it.sequence
            }
        }
    }
}
