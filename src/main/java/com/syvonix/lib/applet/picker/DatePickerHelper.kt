/*
 * Compares, validates and pads date strings, builds the three-level year, month and day item tree
 * that a date wheel shows, and rewrites displayed labels for non-Chinese locales. buildYearItems
 * walks each year in range and passes each year item to addMonthItems, which fills in days through
 * addDayItems; all levels get their lengths from daysInMonth. Range bounds appear only as
 * selectedIndex and defaultIndex values, never as trimmed lists.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.main.FinAppEnv
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Localization, bound comparison, validation and item building for date picker fields.
 */
internal object DatePickerHelper {

    /**
     * Ordered from coarsest to finest; validateDate accepts a value as soon as any one pattern
     * round-trips it exactly.
     */
    private val yearFormats = arrayListOf("yyyy", "yyyy-MM", "yyyy-MM-dd")
    /**
     * Ordered finest first so that comparisons use day precision when both values allow it;
     * SimpleDateFormat.parse reads only a prefix, so a coarser pattern can also match a longer
     * value.
     */
    private val dateFormats = arrayListOf("yyyy-MM-dd", "yyyy-MM", "yyyy")

    /** Returns valueB when both values parse and valueA is not after valueB; otherwise valueA. */
    fun minDate(valueA: String, valueB: String): String {
        var timeA: Date? = null
        var timeB: Date? = null
        // A failed parse keeps the earlier result, so the two dates can come from different
        // patterns: for "2024-05-10" and "2024-05" the first pattern sets only A, then "yyyy-MM"
        // reads A's prefix as 2024-05-01 and B as the same date, so they compare equal.
        for (fmt in dateFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try { timeA = format.parse(valueA) } catch (e: Exception) {}
            try { timeB = format.parse(valueB) } catch (e: Exception) {}
            if (timeA != null && timeB != null) break
        }
        // Equal dates compare as 0, so valueB is returned; if either value never parses, valueA
        // comes back unchanged.
        return if (timeA != null && timeB != null && timeA.compareTo(timeB) <= 0) valueB else valueA
    }

    /** Returns valueB when both values parse and valueA is after valueB; otherwise valueA. */
    fun maxDate(valueA: String, valueB: String): String {
        var timeA: Date? = null
        var timeB: Date? = null
        for (fmt in dateFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try { timeA = format.parse(valueA) } catch (e: Exception) {}
            try { timeB = format.parse(valueB) } catch (e: Exception) {}
            if (timeA != null && timeB != null) break
        }
        // Unlike minDate, equal dates return valueA, because only a strictly greater comparison
        // picks valueB.
        return if (timeA != null && timeB != null && timeA.compareTo(timeB) > 0) valueB else valueA
    }

    /** Validates a date string against accepted formats; returns defValue if invalid. */
    fun validateDate(value: String, defValue: String): String {
        for (fmt in yearFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try {
                val date = format.parse(value)
                // The round-trip check rejects values the lenient parser bends: "2024-02-30"
                // parses to 2024-03-01 and formats differently, and "2024-1-5" formats as
                // "2024-01-05", so unpadded input needs padDate first.
                if (date != null && format.format(date) == value) return value
            } catch (e: Exception) {}
        }
        return defValue
    }

    /** Pads single-digit month/day to two digits (e.g. "2024-1-5" -> "2024-01-05"). */
    fun padDate(value: String): String {
        val parts = value.split("-")
        // Only full year-month-day values are padded; "2024-1" or an empty string comes back
        // unchanged.
        if (parts.size != 3) return value
        return parts[0] + "-" + parts[1].padStart(2, '0') + "-" + parts[2].padStart(2, '0')
    }

    /** Zero-pads a single-digit number to two digits (1-9 becomes 01-09). */
    fun padSingleDigit(value: String): String {
        // Only one-character input is padded; empty or longer strings pass through.
        return if (value.length == 1) "0$value" else value
    }

    /**
     * Builds year->month->day linkage items for the year range selector.
     */
    fun buildYearItems(
        context: Context,
        selectYearBegin: Int, selectMonthBegin: Int, selectDayBegin: Int,
        selectYearEnd: Int, selectMonthEnd: Int, selectDayEnd: Int
    ): List<LinkageItem> {
        val res = ArrayList<LinkageItem>()
        // The list is empty when selectYearBegin exceeds selectYearEnd. Every year still gets all
        // twelve months, and the range is held as zero-based first and last allowed indices: for
        // 2023-03-15 to 2024-06-20, 2023 gets selectedIndex 2 and defaultIndex 11, and 2024 gets 0
        // and 5.
        for (year in selectYearBegin..selectYearEnd) {
            val yearItem = LinkageItem(
                year.toString() + context.getString(AppResources.string.fin_time_picker_year)
            )
            if (year == selectYearBegin) {
                yearItem.selectedIndex = selectMonthBegin - 1
                // When the whole range lies in one year, the last allowed month is the end month
                // rather than December.
                yearItem.defaultIndex = if (selectYearBegin == selectYearEnd) selectMonthEnd - 1 else 11
            } else if (year == selectYearEnd) {
                yearItem.selectedIndex = 0
                yearItem.defaultIndex = selectMonthEnd - 1
            } else {
                yearItem.selectedIndex = 0
                yearItem.defaultIndex = 11
            }
            addMonthItems(
                context, year, yearItem,
                selectYearBegin, selectMonthBegin, selectDayBegin,
                selectYearEnd, selectMonthEnd, selectDayEnd
            )
            res.add(yearItem)
        }
        return res
    }

    private fun addMonthItems(
        context: Context, year: Int, yearItem: LinkageItem,
        selectYearBegin: Int, selectMonthBegin: Int, selectDayBegin: Int,
        selectYearEnd: Int, selectMonthEnd: Int, selectDayEnd: Int
    ) {
        for (month in 1..12) {
            val monthItem = LinkageItem(
                month.toString() + context.getString(AppResources.string.fin_time_picker_month)
            )
            // This is checked before the end rule, so when begin and end fall in the same month
            // the begin rule applies and takes its end index from selectDayEnd.
            if (year == selectYearBegin && month == selectMonthBegin) {
                monthItem.selectedIndex = selectDayBegin - 1
                // For a range from 2024-02-10 to 2024-02-20, February gets indices 9 and 19; when
                // only the begin falls in this month, defaultIndex is the month's last day, which
                // is 28 for February 2024.
                monthItem.defaultIndex = if (year == selectYearEnd && month == selectMonthEnd) selectDayEnd - 1 else daysInMonth(year, month) - 1
            } else if (year == selectYearEnd && month == selectMonthEnd) {
                monthItem.selectedIndex = 0
                monthItem.defaultIndex = selectDayEnd - 1
            } else {
                monthItem.selectedIndex = 0
                monthItem.defaultIndex = daysInMonth(year, month) - 1
            }
            addDayItems(context, year, month, monthItem)
            yearItem.subLevelList.add(monthItem)
        }
    }

    private fun addDayItems(ctx: Context, year: Int, month: Int, monthItem: LinkageItem) {
        // Always lists the whole month; day bounds live only in the parent month item's indices.
        val max = daysInMonth(year, month)
        for (day in 1..max) {
            val dayItem = LinkageItem(day.toString() + ctx.getString(AppResources.string.fin_time_picker_day))
            monthItem.subLevelList.add(dayItem)
        }
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            // Gregorian leap rule: 2024 and 2000 give 29, while 1900 gives 28.
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            else -> 0
        }
    }

    /**
     * Localize raw numeric display strings in non-Chinese locales.
     */
    fun localizeDisplay(activity: Activity, value: String): String {
        // A missing locale counts as Chinese. Locale equality is exact, so only "zh" and "zh_CN"
        // keep labels unchanged; other Chinese variants such as zh_TW are rewritten.
        val locale = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        if (locale == Locale.CHINESE || locale == Locale.CHINA) {
            return value
        }
        // The three escaped suffixes are checked in order and the first one found decides the
        // result; removeSuffix leaves the value unchanged if that character appears but is not
        // last.
        if (value.contains("\u5e74", false)) {
            return value.removeSuffix("\u5e74")
        }
        if (value.contains("\u6708", false)) {
            // Only the twelve exact labels 1 to 12 followed by the suffix map to resource strings;
            // anything else, such as a zero-padded "01" label, is returned as is.
            return when (value) {
                "1\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_1)
                "2\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_2)
                "3\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_3)
                "4\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_4)
                "5\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_5)
                "6\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_6)
                "7\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_7)
                "8\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_8)
                "9\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_9)
                "10\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_10)
                "11\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_11)
                "12\u6708" -> activity.getString(AppResources.string.fin_time_picker_month_12)
                else -> value
            }
        } else if (value.contains("\u65e5", false)) {
            return value.removeSuffix("\u65e5")
        }
        return value
    }
}
