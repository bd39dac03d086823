package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * The SDK core for content crypto: the same manager that [FinClipCryptoUtil] holds.
 */
object FinClipSDKCoreUtil {

    @JvmStatic
    fun getFinClipSDKCore(): FinClipSDKCoreManager = FinClipCryptoUtil.get()
}
