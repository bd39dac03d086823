/*
 * Shows a linked picker of RegionModel options, built by RegionOptionsProvider, where level
 * chooses whether one, two or three wheels appear. initView configures the wheels, optionally
 * shows the title, wires the buttons and finally moves the wheels to the positions in
 * selectedItemPosition. Confirm reports the three wheels' selected indices, not names, to
 * confirmCallback and then dismisses. Cancel reaches cancelCallback through the dialog's cancel
 * listener.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.OrientationListenLayout
import com.syvonix.lib.applet.picker.adapter.PickerTextAdapter
import com.syvonix.lib.applet.linkage.provider.RegionOptionsProvider
import com.syvonix.lib.applet.linkage.model.RegionModel

import kotlinx.android.synthetic.main.fin_applet_region_picker_dialog.*

class RegionPickerDialog(
    context: Context,
    private val level: String,
    private val levelModelList: List<RegionModel>,
    private val selectedItemPosition: Triple<Int, Int, Int>,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((Int, Int, Int) -> Unit)?
) : PickerDialog(context) {

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_region_picker_dialog
    }

    override fun initView() {
        // Fires for cancel(), as the cancel button calls it, but not for the dismiss() that
        // follows confirm.
        setOnCancelListener {
            cancelCallback?.invoke()
        }

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        lpv.setAutoFitTextSize(true)
        lpv.setTextFormatter(PickerTextAdapter())
        lpv.setData(levelModelList, RegionOptionsProvider())
        lpv.setVisibleItems(7)

        // The level decides how many wheels are shown
        when (level) {
            "province" -> {
                // Level "province" shows only the first wheel, and "city" shows the first two.
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.GONE
                lpv.linkage3WheelView.visibility = View.GONE
            }
            "city" -> {
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.VISIBLE
                lpv.linkage3WheelView.visibility = View.GONE
            }
            else -> {
                // Any other level string, including an unexpected one, shows all three wheels.
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.VISIBLE
                lpv.linkage3WheelView.visibility = View.VISIBLE
            }
        }

        lpv.setTextSize(18f)
        lpv.setCurved(true)
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.setShowDivider(true)
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.setDividerHeight(0.5f)
        lpv.setLineSpacing(17f)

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
            // All three positions are reported whatever the level, so with level "province" the
            // second and third values come from wheels that were hidden.
            confirmCallback?.invoke(
                lpv.linkage1WheelView.selectedPosition,
                lpv.linkage2WheelView.selectedPosition,
                lpv.linkage3WheelView.selectedPosition
            )
            dismiss()
        }

        // Positions are raw indices, set after setData and the wheel visibility, in the same form
        // as the three values confirmCallback receives.
        lpv.setSelectedPositions(
            selectedItemPosition.first,
            selectedItemPosition.second,
            selectedItemPosition.third
        )
    }

}
