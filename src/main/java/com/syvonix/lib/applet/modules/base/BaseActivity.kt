package com.syvonix.lib.applet.modules.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity

/**
 * Base of the SDK's own screens: applies the status bar style the screen asks for.
 */
open class BaseActivity : FragmentActivity() {

    enum class StatusBarStyle {
        /** Content under a transparent status bar, with light icons. */
        TRANSPARENT_FRONT_LIGHT,
        DEFAULT
    }

    open fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (initStatusBarStyle() == StatusBarStyle.TRANSPARENT_FRONT_LIGHT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}
