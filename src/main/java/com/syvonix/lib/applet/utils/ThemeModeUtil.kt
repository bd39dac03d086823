package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.service.AppServiceView
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * The system's light or dark mode, as the applet screens follow it.
 */
object ThemeModeUtil {

    /** The mode last told to each activity's service. */
    private val notifiedModes = WeakHashMap<Activity, String>()

    /** "dark" when the system is in night mode, else "light". */
    fun getCurrentThemeMode(context: Context): String {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean =
        getCurrentThemeMode(context) == "dark"

    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int =
        if (isNeedSetDarkMode(uiConfig, context)) R.style.FinAppletTheme_BottomSheet_Dark
        else R.style.FinAppletTheme_BottomSheet

    /**
     * Tells the service the system mode ("onThemeChange", {"theme": mode}) when it differs from
     * the one last told for this activity.
     */
    fun checkSystemThemeModeChange(activity: Activity, serviceView: AppServiceView, appConfig: AppConfig) {
        val mode = getCurrentThemeMode(activity)
        if (notifiedModes.put(activity, mode) == mode) {
            return
        }
        val data = JSONObject().put("theme", mode)
        serviceView.executeJavaScript("javascript:ServiceJSBridge.subscribeHandler(\"onThemeChange\",$data,0)", null)
    }
}
