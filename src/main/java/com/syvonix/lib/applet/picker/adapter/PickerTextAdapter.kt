/*
 * Gives the display name for region, city and area entries of a wheel by checking the item's
 * runtime type; an item of any other type shows as an empty string.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.linkage.model.RegionModel

/**
 * Maps RegionModel, CityModel, and AreaModel items to their display names.
 */
internal class PickerTextAdapter : WheelAdapter<Any>() {

    override fun getItemText(item: Any): Any? {
        return when (item) {
            is RegionModel -> item.name
            is RegionModel.City -> item.name
            is RegionModel.City.Area -> item.name
            else -> ""
        }
    }
}
