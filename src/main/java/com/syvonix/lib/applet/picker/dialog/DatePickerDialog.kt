/*
 * Opens a three-level linked picker of years, months and days. RangeProvider limits each wheel to
 * the sub-items its parent allows. The fields value hides the lower wheels. Confirm strips the
 * localised unit text from each selected name and passes year, month and day to confirmCallback;
 * missing levels fall back to fixed defaults. The dialog opens with the given triple preselected
 * by name.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.adapter.LocalizedPickerAdapter
import com.syvonix.lib.applet.widget.OrientationListenLayout
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.btnCancel
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.btnConfirm
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.llTitle
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.lpv
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.tvTitle

/**
 * A year / month / day picker over the items DatePickerHelper builds. fields "year" shows only
 * the year wheel and "month" the year and month wheels. Confirm gives year, month and day as
 * numbers in text.
 */
class DatePickerDialog(
    private val activity: Activity,
    private val years: List<LinkageItem>,
    private val selectedItem: Triple<String, String, String>,
    private val fields: String,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((String, String, String) -> Unit)?
) : PickerDialog(activity) {

    /**
     * An item's selectable sub-items run from its selectedIndex to its defaultIndex (the range of
     * months of a year, or of days of a month).
     */
    private object RangeProvider : TripleLinkageProvider {
        /**
         * Returns a slice of the item's sub-items. For example, 12 sub-items with selectedIndex 2
         * and defaultIndex 8 give items 2 through 8. A null item or null list gives an empty list.
         */
        fun range(item: LinkageItem?): List<LinkageItem> {
            val list = item?.subLevelList ?: return emptyList()
            val from = item.selectedIndex.coerceIn(0, list.size)
            // Both ends are clamped to the list, and to is at least from. A defaultIndex below
            // selectedIndex therefore gives an empty range rather than an exception.
            val to = (item.defaultIndex + 1).coerceIn(from, list.size)
            return list.subList(from, to)
        }

        /**
         * The month wheel follows the selected year, and the day wheel follows the selected month.
         */
        override fun provideSecondLevel(linkage1Wv: WheelView): List<Any> =
            range(linkage1Wv.selectedItem as LinkageItem?)

        override fun provideThirdLevel(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> =
            range(linkage2Wv.selectedItem as LinkageItem?)
    }

    override fun getLayoutId(): Int = R.layout.fin_applet_datetime_picker_dialog

    override fun initView() {
        setOnCancelListener { cancelCallback?.invoke() }
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        lpv.setResetSelectedPosition(false)
        lpv.setAutoFitTextSize(true)
        lpv.setTextFormatter(LocalizedPickerAdapter(activity))
        lpv.setData(years, RangeProvider)
        lpv.setVisibleItems(7)
        lpv.setTextSize(18f)
        lpv.setCurved(true)
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.setShowDivider(true)
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.setDividerHeight(0.5f)
        lpv.setLineSpacing(17f)
        // Any fields value other than "year" or "month" shows all three wheels.
        when (fields) {
            "year" -> {
                lpv.linkage2WheelView.visibility = View.GONE
                lpv.linkage3WheelView.visibility = View.GONE
            }
            "month" -> lpv.linkage3WheelView.visibility = View.GONE
        }

        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener { cancel() }
        btnConfirm.setOnClickListener {
            // Removes the unit string from the item's name. For example, "5" followed by the month
            // unit becomes "5". With no item selected, the fallback is returned.
            fun value(item: Any?, unit: Int, fallback: String) =
                (item as LinkageItem?)?.name?.replace(activity.getString(unit), "") ?: fallback
            confirmCallback?.invoke(
                value(lpv.getLinkage1SelectedItem(), R.string.fin_time_picker_year, "1900"),
                value(lpv.getLinkage2SelectedItem(), R.string.fin_time_picker_month, "1"),
                value(lpv.getLinkage3SelectedItem(), R.string.fin_time_picker_day, "1")
            )
            // dismiss, unlike cancel, does not fire the cancel listener, so confirming never calls
            // cancelCallback.
            dismiss()
        }

        // Preselects the given year, month and day by item name, each within the range its
        // parent allows.
        val year = years.indexOfFirst { it.name == selectedItem.first }.coerceAtLeast(0)
        // A name that is not found gives index -1, which becomes 0. The lower wheels are then
        // ranged from the first item.
        val months = RangeProvider.range(years.getOrNull(year))
        val month = months.indexOfFirst { it.name == selectedItem.second }.coerceAtLeast(0)
        val days = RangeProvider.range(months.getOrNull(month))
        val day = days.indexOfFirst { it.name == selectedItem.third }.coerceAtLeast(0)
        lpv.setSelectedPositions(year, month, day)
    }
}
