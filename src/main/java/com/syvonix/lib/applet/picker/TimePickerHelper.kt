package com.syvonix.lib.applet.picker

import android.content.Context
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern

/**
 * Localization, bound comparison, validation and item building for time picker fields.
 */
internal object TimePickerHelper {

    /** Returns valueA when it is later than valueB (hour, then minute); otherwise valueB. */
    fun minTime(valueA: String, valueB: String): String {
        // Both values need a colon, or reading index 1 throws; non-numeric parts count as 0. For
        // example, "08:30" against "09:00" returns "09:00".
        val listA = valueA.split(":").map { it.toIntOrNull() ?: 0 }
        val listB = valueB.split(":").map { it.toIntOrNull() ?: 0 }
        return if (listA[0] > listB[0] || (listA[0] >= listB[0] && listA[1] > listB[1])) valueA else valueB
    }

    /** Returns valueA when it is earlier than valueB (hour, then minute); otherwise valueB. */
    fun maxTime(valueA: String, valueB: String): String {
        // Same precondition as minTime. For example, "08:30" against "09:00" returns "08:30".
        val listA = valueA.split(":").map { it.toIntOrNull() ?: 0 }
        val listB = valueB.split(":").map { it.toIntOrNull() ?: 0 }
        return if (listA[0] < listB[0] || (listA[0] <= listB[0] && listA[1] < listB[1])) valueA else valueB
    }

    /** Validates an hh:mm time string; returns defValue if invalid. */
    fun validateTime(value: String, defValue: String): String {
        // Hours 0-23 and minutes 0-59, with or without a leading zero: "9:5" and "23:59" pass,
        // while "24:00" and "9:60" fail.
        val p = Pattern.compile("^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$")
        return if (p.matcher(value).matches()) value else defValue
    }

    /** Builds hour+minute linkage items for the hour range selector. */
    fun buildHourItems(
        context: Context,
        selectHourBegin: Int, selectMinuteBegin: Int,
        selectHourEnd: Int, selectMinuteEnd: Int
    ): List<LinkageItem> {
        val res = ArrayList<LinkageItem>()
        // Empty list when the begin hour is after the end hour.
        for (hour in selectHourBegin..selectHourEnd) {
            val hourItem = LinkageItem(
                hour.toString() + context.getString(AppResources.string.fin_time_picker_hour)
            )
            // This is checked first, so when begin and end hour match, minutes run from
            // selectMinuteBegin to 59 and selectMinuteEnd is not used. For 8:45 to 10:15 the hours
            // get 15, 60 and 16 minute items.
            if (hour == selectHourBegin) {
                for (minute in selectMinuteBegin..59) {
                    hourItem.subLevelList.add(
                        LinkageItem(minute.toString() + context.getString(AppResources.string.fin_time_picker_minute))
                    )
                }
            } else if (hour == selectHourEnd) {
                // A negative end minute leaves the last hour with no minute items.
                if (selectMinuteEnd >= 0) {
                    for (minute in 0..selectMinuteEnd) {
                        hourItem.subLevelList.add(
                            LinkageItem(minute.toString() + context.getString(AppResources.string.fin_time_picker_minute))
                        )
                    }
                }
            } else {
                for (minute in 0..59) {
                    hourItem.subLevelList.add(
                        LinkageItem(minute.toString() + context.getString(AppResources.string.fin_time_picker_minute))
                    )
                }
            }
            res.add(hourItem)
        }
        return res
    }

    /** Localizes Chinese time strings for non-Chinese locales. */
    fun localizeTime(value: String): String {
        val locale = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        return if (locale == Locale.CHINESE || locale == Locale.CHINA) {
            value
        } else {
            // Each removeSuffix acts only on a trailing character, so a value ending in either one
            // loses just that suffix.
            value.removeSuffix("\u65f6").removeSuffix("\u5206")
        }
    }

    /** Zero-pads a single-digit number to two digits. */
    fun padSingleDigit(value: String): String {
        return if (value.length == 1) "0$value" else value
    }
}
