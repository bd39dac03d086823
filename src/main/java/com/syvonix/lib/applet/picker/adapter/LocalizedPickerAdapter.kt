/*
 * Shows each wheel entry's name as rewritten by DatePickerHelper.localizeDisplay, which uses the
 * given activity to read localized month strings.
 */
package com.syvonix.lib.applet.picker.adapter

import android.app.Activity
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.DatePickerHelper

/**
 * Localizes date picker display names.
 */
internal class LocalizedPickerAdapter(
    private val activity: Activity
) : WheelAdapter<LinkageItem>() {

    override fun getItemText(item: LinkageItem): Any? {
        return DatePickerHelper.localizeDisplay(activity, item.name)
    }
}
