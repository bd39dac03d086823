package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.linkage.model.LinkageItem

/**
 * Returns the item name as-is (no localization).
 */
internal class PlainPickerAdapter : WheelAdapter<LinkageItem>() {

    /**
     * Ignores the configured locale, so the name is shown exactly as stored.
     */
    override fun getItemText(item: LinkageItem): Any? {
        return item.name
    }
}
