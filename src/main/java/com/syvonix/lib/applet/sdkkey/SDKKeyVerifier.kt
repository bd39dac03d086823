/*
 * Checks whether the host app may use its SDK key. Both verify methods take the external path only
 * when a handler is given, the passed key decodes as offline and externalVerify is set. On that
 * path, verifyHandlerSignature runs a challenge in which the handler must return the SHA digest of
 * a nonce it receives SM2-encrypted. Otherwise the methods compare the bundle ID decoded from
 * finStoreConfig.sdkKey with the package name, and verifyPackageSignature also requires the
 * offline flag.
 */
package com.syvonix.lib.applet.sdkkey

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import java.util.UUID

object SDKKeyVerifier {

    // SM2 公钥，用于加密随机串
    private const val VERIFY_PACKAGE_PUBLIC =
        "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ=="

    @JvmStatic
    fun isOfflineSdkKey(sdkKey: String?): Boolean {
        val info = SDKKeyInfo.getSdkKeyInfo(sdkKey) ?: return false
        return info.offline == true
    }

    fun verifyPackageName(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        sdkKey: String?
    ): Boolean {
        if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            // 支持外部校验时，通过外部接口在线验签
            return verifyHandlerSignature(
                context = context,
                finStoreConfig = finStoreConfig,
                verifyHandler = verifyHandler
            )
        } else {
            // 内置验签时，只验包名
            val info = SDKKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey) ?: return false
            return info.bundleID == context.packageName
        }
    }

    fun verifyPackageSignature(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler?,
        sdkKey: String?
    ): Boolean {
        if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            // 支持外部校验时，通过外部接口在线验签
            return verifyHandlerSignature(
                context = context,
                finStoreConfig = finStoreConfig,
                verifyHandler = verifyHandler
            )
        } else {
            // 内置验签时，包名一致且sdkKey中声明为离线模式则验签成功，否则验签失败
            val info = SDKKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey) ?: return false
            if (info.bundleID != context.packageName) {
                return false
            }
            if (info.offline == true) {
                return true
            }
            return false
        }
    }

    /**
     * nonce, messageDigest and encryptMsg default to a random UUID, its SHA digest and its SM2
     * encryption under VERIFY_PACKAGE_PUBLIC; passing them lets a caller supply a fixed challenge.
     */
    fun verifyHandlerSignature(
        context: Context,
        finStoreConfig: FinStoreConfig,
        verifyHandler: IInitConfigVerifyHandler,
        nonce: String? = null,
        messageDigest: String? = null,
        encryptMsg: String? = null,
    ): Boolean {
        val naturalOriginText = nonce ?: UUID.randomUUID().toString()
        val sdkCoreMgr = FinClipCryptoUtil.getSdkCoreManager()
        val sha256Sign = messageDigest ?: sdkCoreMgr.messageDigestBySHA(naturalOriginText)
        val encrypt = encryptMsg
            ?: sdkCoreMgr.encodeBySM2(naturalOriginText, VERIFY_PACKAGE_PUBLIC)
        val result = verifyHandler.verify(context, finStoreConfig, encrypt)
        // Succeeds only when the handler's map holds a String under "sign" that equals the digest
        // ignoring case; a null result, a missing key or a non-String value gives false.
        return sha256Sign.equals(result?.get("sign") as? String, ignoreCase = true)
    }
}
