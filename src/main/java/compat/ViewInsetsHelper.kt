package compat

import android.view.View
import android.view.WindowInsets

/**
 * Sets a view's window insets listener from a lambda.
 */
object ViewInsetsHelper {

    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: (View, WindowInsets) -> WindowInsets) {
        view.setOnApplyWindowInsetsListener { v, insets -> listener(v, insets) }
    }
}
