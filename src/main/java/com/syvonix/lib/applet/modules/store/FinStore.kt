package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.LicenseConfigManager

/**
 * One applet store server: its config and the managers that talk to it.
 */
class FinStore(
    val application: Application,
    val finAppConfig: FinAppConfig,
    val finStoreConfig: FinStoreConfig
) {

    val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, finStoreConfig)
    }
}
