/*
 * Locks the activity to portrait when it is created. In split mode it allows full user rotation
 * instead.
 */
package com.syvonix.lib.applet.controller.portrait

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.controller.OrientationController
import com.syvonix.lib.applet.main.host.AppHost

class PortraitOrientationController(appHost: AppHost) : OrientationController(appHost) {
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate() {
        // The base controller's setup runs first, so this class's orientation is the one that
        // stays in effect.
        super.onCreate()
        if (isSplit()) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
