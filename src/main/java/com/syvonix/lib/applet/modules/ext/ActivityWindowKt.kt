/*
 * Activity extensions for the status bar, system UI visibility, display cutout, window background
 * and storage or media permissions. updateStatusBar, setStatusBarTransparent and
 * fullScreenOnBySystemUiFlags forward to the Window extensions of the same name and do nothing
 * when the activity has no window. clearSystemUiFlags and addSystemUiFlags share the masked update
 * in setSystemUiFlags, while hideStatusBar and showStatusBar overwrite the whole visibility value.
 * The permission helpers pick permissions by SDK level and pass them to checkPermissions.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.permission.checkPermissions

@JvmOverloads
internal fun Activity.updateStatusBar(
    uIConfig: FinAppConfig.UIConfig?,
    color: Int?,
    fallbackColor: Int?,
    immersiveLandscape: Boolean = false
) {
    // immersive is not passed, so the Window default of true applies. In the non-landscape path
    // this adds FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, while immersiveLandscape only affects the
    // full-screen path.
    window?.updateStatusBar(this, uIConfig, color, fallbackColor, immersiveLandscape = immersiveLandscape)
}

internal fun Activity.setStatusBarTransparent(
    color: Int?,
    fallbackColor: Int?
) {
    window?.setStatusBarTransparent(color, fallbackColor)
}

// System UI visibility flags
// A convenient way to set status bar full screen
// FLAG_TRANSLUCENT_STATUS and FLAG_TRANSLUCENT_NAVIGATION should be cleared first.
internal fun Activity.fullScreenOnBySystemUiFlags(
    color: Int? = null,
    fallbackColor: Int? = null,
    immersive: Boolean = false
) {
    window?.fullScreenOnBySystemUiFlags(color, fallbackColor, immersive = immersive)
}

internal fun Activity.clearSystemUiFlags(
    flagSet: Int
) {
    // Passing 0 as the new value clears every bit in flagSet.
    setSystemUiFlags(0, flagSet)
}

internal fun Activity.addSystemUiFlags(
    flagSet: Int
) {
    setSystemUiFlags(flagSet, flagSet)
}

internal fun Activity.setSystemUiFlags(
    newFlags: Int,
    flagSet: Int
) {
    val window = window ?: return
    window.decorView?.let {
        val oldFlags = it.systemUiVisibility
        val mask = flagSet
        // Keeps the old bits outside the mask and takes the new bits inside it; for example, old
        // 0110, mask 0011 and new 0001 give 0100 or 0001 = 0101.
        val result = oldFlags and mask.inv() or (newFlags and mask)
        it.systemUiVisibility = result
    }
}

internal fun Activity.hideStatusBar() {
    val decorView = window.decorView
    // Assignment replaces every other visibility flag, including ones set by the helpers above.
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

internal fun Activity.showStatusBar() {
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

internal fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window?.apply {
            // The attributes are reassigned because changing the LayoutParams object alone does
            // not make the window apply them.
            attributes =
                attributes?.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
        }
    }
}

internal fun Activity.isFullScreenOn(): Boolean {
    // 判断一个 flags 中是否存在某一项 flag
    fun containsFlags(flagSet: Int, flag: Int): Boolean {
        // Equals flagSet exactly when every bit of flag is already in flagSet: flagSet 1100 with
        // flag 0100 gives 1100 (true), and with flag 0001 gives 1101 (false).
        return (flag or (flag.inv() and flagSet)) == flagSet
    }

    val window = window ?: return false
    val attr = window.attributes
    val systemUiVisibility = window.decorView.systemUiVisibility
    return containsFlags(attr.flags, WindowManager.LayoutParams.FLAG_FULLSCREEN) ||
            containsFlags(systemUiVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN)
}

internal fun Activity.isFinishingOrDestroyed(): Boolean {
    return isFinishing || isDestroyed
}

internal fun Activity.setWindowBackgroundTransparent() {
    window.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        decorView.background = null
    }
}

@Suppress("DEPRECATION")
internal fun Activity.withWriteStoragePermissionsCompat(
    onGranted: () -> Unit,
    onDenied: (List<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    // From Android R the write permission is not requested and onGranted runs at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, onGranted = onGranted, onDenied = onDenied, onDisabledRequest = onDisabledRequest)
    } else {
        onGranted.invoke()
    }
}

internal fun Activity.withReadMediaPermission(
    flags: Int,
    onGranted: () -> Unit,
    onDenied: (List<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    val permissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and above, READ_MEDIA_IMAGES is requested only when the bit with value
            // 2 is set in flags; otherwise the array passed on is empty.
            val isGrantReadMedia = flags and 2 == 2
            arrayListOf<String>().apply {
                if (isGrantReadMedia) {
                    add(Manifest.permission.READ_MEDIA_IMAGES)
                }
            }.toTypedArray()
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    checkPermissions(*permissions, onGranted = onGranted, onDenied = onDenied, onDisabledRequest = onDisabledRequest)
}
