package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager

/**
 * The host's entry to the SDK: init keeps the application and config, prepares the caches and
 * creates the FinAppManager that starts applets.
 */
object FinAppClient {

    @JvmStatic
    var initSuccess: Boolean = false
        private set

    @JvmStatic
    var application: Application? = null
        private set

    @JvmStatic
    var finAppConfig: FinAppConfig? = null
        private set

    lateinit var finAppManager: FinAppManager
        private set

    /** Extension APIs that the host registers for the applets' service and page web views. */
    val extensionApiManager = ExtensionApiManager()
    val extensionWebApiManager = ExtensionApiManager()

    val appletApiManager = AppletApiManager()

    @JvmStatic
    fun init(application: Application, finAppConfig: FinAppConfig) {
        this.application = application
        this.finAppConfig = finAppConfig
        StoreManager.init(application, finAppConfig.isDebugMode)
        finAppManager = FinAppManager(application, finAppConfig)
        initSuccess = true
        finAppManager.checkLicenseConfigWhenInit()
        finAppManager.checkPrivateApmReportWhenInit()
    }
}
