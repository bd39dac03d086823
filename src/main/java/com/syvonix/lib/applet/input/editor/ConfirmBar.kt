package com.syvonix.lib.applet.input.editor

/**
 * The "done" bar a textarea shows above the soft keyboard.
 */
internal interface ConfirmBar {
    /** The bar's height in pixels, 0 before it is laid out. */
    fun getBarHeight(): Int

    /** The bar's height, or the height it will have when it is not laid out yet. */
    fun getBarHeightOrDefault(): Int

    fun getBar(): TextAreaConfirmBar

    /** Shows the bar on a keyboard keyboardHeight pixels high. */
    fun show(keyboardHeight: Int)

    fun hide()
}
