/*
 * Window extensions that set up the status bar either as full screen through system UI visibility
 * flags or as a transparent bar drawn over content, with light or dark icons chosen from the given
 * colors. updateStatusBar picks between the two by orientation and UIConfig. Both paths clear the
 * translucent window flags first and then assign the decor view's visibility as a whole, so any
 * flags set before are replaced.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.ColorUtil

@JvmOverloads
internal fun Window.fullScreenOnBySystemUiFlags(
    color: Int? = null,
    fallbackColor: Int? = null,
    immersive: Boolean = false
) {
    val decorView = this.decorView
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val visibility = if (immersive) {
        (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    } else {
        (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
    // A given color turns on the light-status-bar flag when it is not light; otherwise
    // fallbackColor turns it on when it is light; with neither, the current light-status-bar bit
    // is kept.
    val isLightStatusBar = color?.let { ColorUtil.isLightColor(it).not() }
        ?: fallbackColor?.let { ColorUtil.isLightColor(it) }
        ?: (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    decorView.systemUiVisibility =
            if (isLightStatusBar) visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else visibility
}

@JvmOverloads
internal fun Window.setStatusBarTransparent(
    color: Int?,
    fallbackColor: Int?,
    enableSystemStatusBarLayout: Boolean = true
) {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val decorView = this.decorView
    if (enableSystemStatusBarLayout) {
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
    // This makes the same choice as in full-screen mode, but with no color at all the
    // light-status-bar flag is left off.
    val isDarkStatusBar = color?.let { ColorUtil.isLightColor(it).not() }
        ?: fallbackColor?.let { ColorUtil.isLightColor(it) } ?: false
    if (isDarkStatusBar) {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    } else {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

@JvmOverloads
internal fun Window.updateStatusBar(
    context: Context,
    uIConfig: FinAppConfig.UIConfig?,
    color: Int?,
    fallbackColor: Int?,
    immersive: Boolean = true,
    immersiveLandscape: Boolean = false
) {
    // Landscape goes full screen when there is no UIConfig or the config asks to hide the
    // landscape status bar. Here immersive controls FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, not
    // immersive mode.
    if (context.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
            (uIConfig == null || uIConfig.isHideLandscapeStatusBar)) {
        fullScreenOnBySystemUiFlags(color, fallbackColor, immersiveLandscape)
    } else {
        setStatusBarTransparent(color, fallbackColor, immersive)
    }
}
