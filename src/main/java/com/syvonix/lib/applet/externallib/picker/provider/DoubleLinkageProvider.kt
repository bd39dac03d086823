package com.syvonix.lib.applet.externallib.picker.provider

import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * Gives the items of the second wheel for the selection of the first.
 */
interface DoubleLinkageProvider {
    fun provideSecondLevel(linkage1Wv: WheelView): List<Any>
}
