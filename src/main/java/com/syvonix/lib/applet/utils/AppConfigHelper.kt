package com.syvonix.lib.applet.utils

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host

object AppConfigHelper {

    /**
     * Applies the app config the service sent to the applet's window: an app whose window is
     * fullscreen hides the status bar for the whole activity.
     */
    fun applyConfig(host: Host, activity: Activity, finAppInfo: FinAppInfo, finAppConfig: FinAppConfig, appConfig: AppConfig) {
        if (appConfig.windowFullscreen) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
