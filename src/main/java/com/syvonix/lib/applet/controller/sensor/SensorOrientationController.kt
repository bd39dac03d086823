/*
 * On creation, sets the activity to follow the user's rotation setting. In split mode it uses full
 * user rotation instead.
 */
package com.syvonix.lib.applet.controller.sensor

import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.controller.OrientationController
import com.syvonix.lib.applet.main.host.AppHost

class SensorOrientationController(appHost: AppHost) : OrientationController(appHost) {
    override fun onCreate() {
        // The base setup runs before the requested orientation is set here.
        super.onCreate()
        if (isSplit()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}
