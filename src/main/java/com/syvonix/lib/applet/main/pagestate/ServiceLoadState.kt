/*
 * Starts loading the JS service layer unless it is already ready. When sub-packages are enabled,
 * loading goes through the package path, and a second call is skipped while a load is in progress.
 * Otherwise service.html in the applet's source directory is used, copied from assets first for
 * asset-bundled applets. If the file is still absent, error 13000 is reported and nothing is
 * loaded. The "load_service_start" event is reported only on the paths that actually begin a load.
 */
package com.syvonix.lib.applet.main.pagestate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import com.syvonix.lib.applet.modules.ext.nullToEmpty

internal class ServiceLoadState(host: Host) : LoadState(host) {

    private fun loadService() {
        if (serviceContext.isServiceReady) {
            FLog.d("ServiceLoadState", "loadService() isServiceReady")
            return
        }

        if (finContext.packageManager.isSubPackageEnabled()) {
            if (!serviceContext.isServiceLoading()) {
                stateHolder.reportEvent("load_service_start", upload = false)
                serviceContext.loadServiceFromPackage()
            }
            return
        }

        val serviceIndexFile = File(appConfig.getMiniAppSourcePath(activity), "service.html")
        // The asset copy is tried only when the file is missing, so an existing service.html on
        // disk is never overwritten here.
        if (!serviceIndexFile.exists() && AppIdUtils.isAssetApplet(finAppInfo.appId)) {
            FileUtils.copyAssetFile(host, "service.html")
        }

        // Checked again after the copy attempt, because the copy may not produce the file.
        if (!serviceIndexFile.exists()) {
            FLog.d("ServiceLoadState", "loadService() service.html not found")
            eventQueue.onError(
                Error(
                    13000, "",
                    activity.getString(R.string.fin_applet_service_file_not_found).nullToEmpty()
                ),
                false
            )
            return
        }

        stateHolder.reportEvent("load_service_start", upload = false)
        serviceContext.loadService()
    }

    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    companion object

}
