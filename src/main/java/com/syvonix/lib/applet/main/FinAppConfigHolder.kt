package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/** The SDK config, where the code has no host at hand. */
object FinAppConfigHolder {
    @JvmStatic
    fun getConfig(): FinAppConfig? = FinAppClient.finAppConfig
}
