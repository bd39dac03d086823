package com.syvonix.lib.applet.keyboard

/**
 * The keyboard accessories of a page: views kept above the keyboard while their input is focused.
 */
interface KeyboardAccessoryApi {

    fun insertKeyboardAccessory(delay: Int, paramsJson: String?, callbackId: String?)

    fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?)

    fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?)

    /** Shows the accessory of the input after delay ms; false when it is not shown. */
    fun showKeyboardAccessory(inputId: Long, delay: Int): Boolean

    fun hideKeyboardAccessory(inputId: Long)

    fun getKeyboardAccessoryView(inputId: Long): KeyboardAccessoryView?

    /** The height the shown accessory takes above the keyboard, 0 when none is shown. */
    fun getAccessoryHeight(): Int

    fun onDestroy()
}
