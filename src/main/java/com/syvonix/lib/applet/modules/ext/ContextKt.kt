package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.client.FinAppConfig

internal fun Context.screenOrientation(): Int = resources.configuration.orientation

internal fun Context.getDensity(): Float = resources.displayMetrics.density

internal fun Context.windowWidth(): Int = resources.displayMetrics.widthPixels

internal fun Context.windowHeight(): Int = resources.displayMetrics.heightPixels

/**
 * The full display width, system bars included.
 */
@Suppress("DEPRECATION")
internal fun Context.screenWidth(): Int {
    val metrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
    return metrics.widthPixels
}

internal fun Context.dp2pixels(dp: Number): Float = dp.toFloat() * getDensity()

internal fun Number.dp2px(context: Context): Int = (context.dp2pixels(this) + 0.5f).toInt()

internal fun View.dp2px(dp: Number): Int = dp.dp2px(context)

internal fun View.sp(sp: Number): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources.displayMetrics).toInt()

/**
 * Creating a WebView can reset the app's configuration (its locale above all), so the
 * configuration from before is put back afterwards.
 */
@Suppress("DEPRECATION")
internal fun <T> Context.createWithConfigurationRestore(create: (Context) -> T): T {
    val configuration = Configuration(resources.configuration)
    val result = create(this)
    if (resources.configuration != configuration) {
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
    return result
}

/**
 * Unwraps ContextWrappers down to the Activity; without one the context itself is returned.
 */
internal fun Context.unwrapContext(): Context {
    var context: Context = this
    while (context !is Activity && context is ContextWrapper) {
        context = context.baseContext ?: return this
    }
    return if (context is Activity) context else this
}

@SuppressLint("UnspecifiedRegisterReceiverFlag")
internal fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?
): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_EXPORTED)
    } else {
        registerReceiver(receiver, filter, broadcastPermission, scheduler)
    }
}

/**
 * A tablet has a smallest width of at least 600dp.
 */
internal fun Activity.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

@SuppressLint("InternalInsetResource", "DiscouragedApi")
internal fun Activity.getStatusBarHeightInPixel(): Int {
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
}

/**
 * The status bar is hidden in landscape unless the UI config keeps it.
 */
internal fun isHideLandscapeStatusBar(activity: Activity, uiConfig: FinAppConfig.UIConfig?): Boolean {
    return activity.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
            (uiConfig == null || uiConfig.isHideLandscapeStatusBar)
}

/**
 * Lets the window draw the bar backgrounds itself before the status bar flags are set.
 */
internal fun Activity.prepareStatusBar() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
}

/**
 * The content is laid out under a status bar with dark icons.
 */
internal fun Activity.applyStatusBar() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
}

/**
 * Closes the soft keyboard before the back press is handled.
 */
internal fun Activity.onBackPressedHandle() {
    val view = currentFocus ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
