package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Host hook that may show its own permission setting page for an applet.
 */
interface IScopeSettingHandler {

    fun customizeSettingPageOnAppletInfo(finApplet: FinApplet): Boolean

    fun openCustomizeSettingPage(context: Context, finApplet: FinApplet)

    companion object {
        /** Builds the handler named by className with its no-arg constructor; null on failure. */
        fun getInstance(className: String?): IScopeSettingHandler? {
            if (className.isNullOrEmpty()) {
                return null
            }
            return try {
                Class.forName(className).newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
