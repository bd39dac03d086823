/*
 * Shows a two-wheel linked picker for choosing an hour and a minute, filled from levelModelList
 * through FirstLevelOptionsProvider, with an optional title row. initView styles the picker, wires
 * the buttons and, last of all, preselects the pair passed in as selectedItem. Confirm reads both
 * wheels' selected items, strips the unit suffixes and hands the two strings to confirmCallback.
 * Cancel reaches cancelCallback through the dialog's cancel listener.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.OrientationListenLayout
import com.syvonix.lib.applet.picker.adapter.FormattedPickerAdapter
import com.syvonix.lib.applet.linkage.provider.FirstLevelOptionsProvider
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.TimePickerHelper

import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.*

class DateTimePickerDialog(
    context: Context,
    private val levelModelList: List<LinkageItem>,
    private val selectedItem: Pair<String, String>,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((String, String) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }

    override fun initView() {
        // Confirm closes with dismiss(), which does not fire this listener, so cancelCallback runs
        // only on a cancel such as the cancel button's cancel() call.
        setOnCancelListener {
            cancelCallback?.invoke()
        }

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        lpv.setResetSelectedPosition(false)
        lpv.setAutoFitTextSize(true)
        lpv.setTextFormatter(FormattedPickerAdapter())
        lpv.setData(levelModelList, FirstLevelOptionsProvider())
        lpv.setVisibleItems(7)
        lpv.setTextSize(18f)
        lpv.setCurved(true)
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.setShowDivider(true)
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.setDividerHeight(0.5f)
        lpv.setLineSpacing(17f)

        // A null or empty title hides the whole title row rather than showing a blank header.
        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }

        btnCancel.setOnClickListener {
            cancel()
        }

        btnConfirm.setOnClickListener {
            // With no selected item the value falls back to "00", which then passes through the
            // case-sensitive suffix removal unchanged.
            val hour = (lpv.getLinkage1SelectedItem() as LinkageItem?)?.name ?: "00"
            val minute = (lpv.getLinkage2SelectedItem() as LinkageItem?)?.name ?: "00"
            // Strip the hour and minute unit suffixes before handing the values back
            confirmCallback?.invoke(
                hour.replace(context.getString(R.string.fin_time_picker_hour), "", false),
                minute.replace(context.getString(R.string.fin_time_picker_minute), "", false)
            )
            dismiss()
        }

        // Each string of selectedItem is passed through TimePickerHelper.localizeTime before being
        // handed to the picker as the initial selection.
        lpv.selectPositions(
            TimePickerHelper.localizeTime(selectedItem.first),
            TimePickerHelper.localizeTime(selectedItem.second),
            true
        )
    }
}
