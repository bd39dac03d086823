/*
 * Feeds a three-level LinkageItem picker. Each lower wheel lists the sub-items of the item
 * selected in the wheel just above it, and is empty when that wheel has no selection.
 */
package com.syvonix.lib.applet.linkage.provider

import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.linkage.model.LinkageItem

class LinkageOptionsProvider : TripleLinkageProvider {
    override fun provideSecondLevel(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }

    override fun provideThirdLevel(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        return (linkage2Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }
}
