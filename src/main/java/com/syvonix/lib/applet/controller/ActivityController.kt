package com.syvonix.lib.applet.controller

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Controls the orientation of an applet's activity: the orientation chosen for the pages, held
 * back while a video plays fullscreen (the player sets its own) and applied again afterwards.
 */
open class ActivityController(val activity: Activity) {

    private var orientation: Int? = null

    private var fullscreen = false

    open fun onCreate() {
    }

    /** Split (multi-window) mode, where the window's orientation is not the app's to fix. */
    fun isSplit(): Boolean = activity.isInMultiWindowMode

    /** Chooses the orientation of a page setting: "landscape", "auto", anything else portrait. */
    fun chooseOrientation(pageOrientation: String) {
        orientation = when (pageOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_USER
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Applies the chosen orientation, unless a fullscreen video holds the screen. */
    fun updateOrientation() {
        val chosen = orientation ?: return
        if (!fullscreen) {
            activity.requestedOrientation = chosen
        }
    }

    fun enterFullscreen() {
        fullscreen = true
    }

    fun exitFullscreen() {
        fullscreen = false
        updateOrientation()
    }
}
