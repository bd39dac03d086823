package com.syvonix.lib.applet.modules.base

import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.client.FinAppClient

/**
 * Base of the SDK pages shown for an applet: they follow the locale set in the SDK config.
 */
open class AppBaseActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        val locale = FinAppClient.finAppConfig?.locale
        if (locale == null) {
            super.attachBaseContext(newBase)
            return
        }
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }
}
