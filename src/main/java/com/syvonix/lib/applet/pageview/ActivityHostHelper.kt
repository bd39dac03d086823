package com.syvonix.lib.applet.pageview

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.main.host.Host

/**
 * Switches the applet window into and out of a full-screen custom view (a web page's video), and
 * opens the soft keyboard for the focused view.
 */
object ActivityHostHelper {

    @Suppress("DEPRECATION")
    fun showHost(activity: Activity, host: Host) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * The caller restores the window flags; the current page puts its own system UI back.
     */
    fun hideHost(activity: Activity, host: Host) {
        (host.pageView as? AppPage)?.refreshSystemUi()
    }

    fun showSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
