/*
 * Feeds a region, city and area picker from RegionModel data. The third level reads only the
 * second wheel's selected City, and an empty list is returned when there is no selection.
 */
package com.syvonix.lib.applet.linkage.provider

import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.linkage.model.RegionModel

class RegionOptionsProvider : TripleLinkageProvider {
    override fun provideSecondLevel(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as RegionModel?)?.city ?: emptyList()
    }

    override fun provideThirdLevel(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        return (linkage2Wv.selectedItem as RegionModel.City?)?.area ?: emptyList()
    }
}
