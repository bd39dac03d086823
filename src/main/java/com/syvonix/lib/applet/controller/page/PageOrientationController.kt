/*
 * Turns each page's orientation string into the activity's requested orientation. In split mode
 * the activity is set to full user rotation on creation, and page requests are ignored.
 */
package com.syvonix.lib.applet.controller.page

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.controller.OrientationController
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.pageview.AppPage

class PageOrientationController(appHost: AppHost) : OrientationController(appHost) {
    @SuppressLint("SourceLockedOrientationActivity")
    override fun applyPageOrientation(pageOrientation: String?, appPage: AppPage) {
        if (isSplit()) {
            return
        }
        // For example, "landscape" gives user landscape and "auto" gives user rotation. Null or
        // any other string, such as "portrait" or a typo, falls to portrait.
        when (pageOrientation) {
            "landscape" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            "auto" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
            else -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (isSplit()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
    }
}
