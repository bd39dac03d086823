package com.syvonix.lib.applet.modules.appid

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Answers what kind of applet an appId is, from the info of that applet running in this process.
 * An applet that is not running is none of these kinds.
 */
object AppIdUtils {

    private fun info(appId: String?): FinAppInfo? =
        appId?.let { FinAppClient.appletApiManager.getAppletInfoFromRunning(it) }

    fun isFtpkgApp(appId: String?): Boolean = !info(appId)?.ftpkgUrl.isNullOrEmpty()

    fun isGameApp(appId: String?): Boolean = info(appId)?.isGame == true

    fun isLocalApp(appId: String?): Boolean = info(appId)?.isLocalApplet == true

    fun isAssetApplet(appId: String?): Boolean = info(appId)?.isLocalAssetsApplet == true

    fun isDebugMode(appId: String?): Boolean = info(appId)?.appType == FinAppletType.DEVELOPMENT.value

    /**
     * An applet is encrypted when its unzipped sources hold encrypted package files.
     */
    fun isEncryptedApp(appId: String?): Boolean {
        val info = info(appId) ?: return false
        val context = FinAppClient.application ?: return false
        val sourceDir = StorageUtil.getMiniAppSourceDir(
            context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId
        )
        return sourceDir.list()?.any { it.endsWith(StorageUtil.ENCRYPTED_PACKAGE_SUFFIX) } == true
    }

    fun readFile(path: String): ByteArray = File(path).readBytes()

    /**
     * Encrypted package files are AES (ECB, PKCS5 padding) under the MD5 digest of the key.
     */
    fun decrypt(data: ByteArray, key: String): ByteArray {
        val keyBytes = MD5Utils.md5(key).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
        return cipher.doFinal(data)
    }

    fun getNativeZipper(): NativeZipper = NativeZipper

    object NativeZipper {
        /**
         * Decompresses the ftpkg.z archive at src into dst; 0 on success, -1 on failure.
         */
        fun makeDecompress(src: String, dst: String): Int =
            if (ZipUtils.decompressFtpkg(src, dst) == null) 0 else -1
    }
}
