/*
 * Shows each wheel entry as its name passed through TimePickerHelper.localizeTime, which strips
 * escaped suffixes outside Chinese locales.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.TimePickerHelper

/**
 * Converts time picker items to localized time string.
 */
internal class FormattedPickerAdapter : WheelAdapter<LinkageItem>() {

    override fun getItemText(item: LinkageItem): Any? {
        return TimePickerHelper.localizeTime(item.name)
    }
}
