package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * Holds the one SDK core manager that does the SDK's SM/SHA crypto.
 */
object FinClipCryptoUtil {

    private val manager by lazy { FinClipSDKCoreManager() }

    @JvmStatic
    fun get(): FinClipSDKCoreManager = manager

    @JvmStatic
    fun getInstance(): FinClipSDKCoreManager = manager

    @JvmStatic
    fun getSdkCoreManager(): FinClipSDKCoreManager = manager
}
