/*
 * Fills the second wheel of a two-level picker with the sub-items of the LinkageItem selected in
 * the first wheel, or with an empty list when nothing is selected.
 */
package com.syvonix.lib.applet.linkage.provider

import com.syvonix.lib.applet.externallib.picker.provider.DoubleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.linkage.model.LinkageItem

class FirstLevelOptionsProvider : DoubleLinkageProvider {
    override fun provideSecondLevel(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }
}
