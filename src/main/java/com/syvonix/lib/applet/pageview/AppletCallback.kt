package com.syvonix.lib.applet.pageview

/**
 * Told when the soft keyboard height (the state) or the screen orientation of the applet window
 * changes.
 */
interface AppletCallback {

    /**
     * From the keyboard height provider: the state is the keyboard height in pixels.
     */
    fun onUpdate(state: Int, orientation: Int, keyboardShown: Boolean) {
        onKeyboardHeightChanged(state, orientation, keyboardShown)
    }

    fun onKeyboardHeightChanged(height: Int, orientation: Int, isShowing: Boolean) {
    }

    fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
    }
}
