package com.syvonix.lib.applet.controller

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pageview.AppPage

/**
 * An orientation controller of an applet screen: it becomes the host's orientation handler when
 * created. Page orientation settings are ignored unless a subclass applies them.
 */
open class OrientationController(protected val appHost: AppHost) : ActivityController(appHost.activity),
    Host.OrientationHandler {

    override fun onCreate() {
        appHost.setOrientationHandler(this)
    }

    override fun applyPageOrientation(pageOrientation: String?, appPage: AppPage) {
    }
}
