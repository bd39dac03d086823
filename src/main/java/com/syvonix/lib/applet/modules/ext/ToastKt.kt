/*
 * Shows a short or long toast from a context, given either text or a string resource id. Each
 * helper creates, shows and returns the Toast, so callers can cancel it later.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

internal fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

internal fun Context.longToast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
    toast.show()
    return toast
}

internal fun Context.toast(resId: Int): Toast {
    // resId must name a string resource, or makeText throws Resources.NotFoundException.
    val toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

internal fun Context.longToast(resId: Int): Toast {
    val toast = Toast.makeText(this, resId, Toast.LENGTH_LONG)
    toast.show()
    return toast
}
