package com.syvonix.lib.applet.externallib.picker.provider

import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * Gives the items of the second and third wheels for the selections before them.
 */
interface TripleLinkageProvider : DoubleLinkageProvider {
    fun provideThirdLevel(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any>
}
