package com.syvonix.lib.applet.controller

import com.syvonix.lib.applet.controller.page.PageOrientationController
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host

/**
 * Gives the handler that a video's fullscreen switch goes through: the host's orientation handler,
 * created (one following the pages' orientation) on first need.
 */
object FullscreenHandlerProvider {

    fun obtain(host: AppHost): Host.OrientationHandler =
        host.getOrientationHandler() ?: PageOrientationController(host).also { it.onCreate() }

    fun getHandler(host: AppHost): Host.OrientationHandler? = host.getOrientationHandler()
}
