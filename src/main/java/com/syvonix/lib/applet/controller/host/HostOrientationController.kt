/*
 * Acts as the host's orientation handler. It registers itself on creation and starts the activity
 * in full user rotation. Later page orientation requests are then applied through the base
 * controller, except in split mode.
 */
package com.syvonix.lib.applet.controller.host

import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.controller.ActivityController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pageview.AppPage

class HostOrientationController(private val appHost: AppHost) : ActivityController(appHost.activity), Host.OrientationHandler {
    override fun applyPageOrientation(pageOrientation: String?, appPage: AppPage) {
        if (isSplit()) {
            return
        }
        // A page with no orientation is treated as portrait. The choice is recorded first and then
        // applied by updateOrientation.
        chooseOrientation(pageOrientation ?: "portrait");
        updateOrientation()
    }

    override fun onCreate() {
        // Registering comes first so that the host routes page orientation requests here.
        appHost.setOrientationHandler(this)
        if (isSplit()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        else {
            (activity as FinAppHomeActivity).changeOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        }
    }
}
