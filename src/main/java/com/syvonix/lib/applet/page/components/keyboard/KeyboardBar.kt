package com.syvonix.lib.applet.page.components.keyboard

/**
 * A bar shown on top of the soft keyboard.
 */
interface KeyboardBar {
    /**
     * The keyboard is height pixels high: the bar moves to sit on it.
     */
    fun applyKeyboardHeight(height: Int)

    fun onDismiss()
}
