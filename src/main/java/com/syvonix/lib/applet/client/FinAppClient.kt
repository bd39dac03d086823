package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.modules.log.FLog
import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.i.report.EventRecorderImpl
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.tbs.TbsManager
import com.syvonix.lib.applet.utils.ProcessUtils

/**
 * The host's entry to the SDK: init keeps the application and config, prepares the caches, starts
 * the X5 core (unless the config disables it) and creates the FinAppManager that starts applets.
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

    private val appletToolManager = AppletToolManager()

    @JvmStatic
    fun getAppletToolManager(): AppletToolManager = appletToolManager

    /** The host's hooks for the extra values sent with an applet's gray-release query. */
    @JvmStatic
    var grayVersionHandler: AppletGrayVersionHandler? = null

    @JvmStatic
    var appletHandler: AppletGrayVersionHandler = object : AppletGrayVersionHandler {
        override fun getGrayAppletVersionConfigs(appletId: String): List<GrayAppletVersionConfig>? = null
    }

    /** Whether [context] runs in an applet process, apart from the host's main process. */
    @JvmStatic
    fun isFinAppProcess(context: Context): Boolean = !ProcessUtils.isMainProcess(context)

    @JvmStatic
    fun init(application: Application, finAppConfig: FinAppConfig) {
        this.application = application
        this.finAppConfig = finAppConfig
        FLog.init(application, null, finAppConfig)
        TbsManager(application).initTbs(finAppConfig)
        StoreManager.init(application, finAppConfig.isDebugMode)
        eventRecorder = EventRecorderImpl(application)
        GrayVersionManager.putDeviceInfo()
        finAppManager = FinAppManager(application, finAppConfig)
        initSuccess = true
        finAppManager.checkLicenseConfigWhenInit()
        finAppManager.checkPrivateApmReportWhenInit()
    }
}
