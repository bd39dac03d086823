/*
 * Shows and hides the soft keyboard through the InputMethodManager system service.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    fun showSoftInput(view: View) {
        // The view is focused first, because the input method shows the keyboard for the focused
        // view.
        view.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Hides the keyboard shown for view, or, without one, for the activity's focused window.
     */
    fun hideSoftInput(context: Context, view: View? = null) {
        // The token falls back to the activity's focused view, then to its decor view. With no
        // view and a non-Activity context, the call returns without doing anything.
        val token = view?.windowToken
            ?: (context as? Activity)?.let { (it.currentFocus ?: it.window.decorView).windowToken }
            ?: return
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(token, 0)
    }
}
