/*
 * Makes an activity's content draw behind both system bars and makes those bars transparent.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View

/** Lays the activity's content out under transparent system bars. */
@Suppress("DEPRECATION")
fun edgeToEdge(activity: Activity) {
    activity.window.apply {
        // From Android 11 the window API does this; earlier versions use the layout flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setDecorFitsSystemWindows(false)
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.TRANSPARENT
    }
}
