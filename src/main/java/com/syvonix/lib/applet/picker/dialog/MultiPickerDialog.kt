/*
 * Shows one independent wheel per column in place of the layout's linked picker. Turning a wheel
 * reports its column and position to changeCallback. The caller can then load that column's new
 * items with updateColumn. Confirm sends all selected positions, in column order, as a JSON array.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.adapter.PlainPickerAdapter
import com.syvonix.lib.applet.widget.OrientationListenLayout
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.btnCancel
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.btnConfirm
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.llTitle
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.lpv
import kotlinx.android.synthetic.main.fin_applet_datetime_picker_dialog.tvTitle
import org.json.JSONArray

/**
 * A picker of one wheel per column. A column the user turns is reported with onChange; its items
 * can then be replaced with updateColumn. Confirm gives the selected index of every column.
 */
open class MultiPickerDialog(
    context: Context,
    private val columns: MutableList<MutableList<LinkageItem>>,
    private val current: MutableList<Int>,
    private val title: String?,
    private val changeCallback: ((Int, Int) -> Unit)?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((JSONArray) -> Unit)?
) : PickerDialog(context) {

    /**
     * Holds one wheel per column, at the column's index. It is filled only in initView.
     */
    private val wheels = ArrayList<WheelView>()

    override fun getLayoutId(): Int = R.layout.fin_applet_datetime_picker_dialog

    override fun initView() {
        setOnCancelListener { cancelCallback?.invoke() }
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        // The wheels go into the picker row of the layout in place of its linked wheels.
        val row: LinearLayout = lpv
        // Removes the layout's own linked wheels before the column wheels are added.
        row.removeAllViews()
        columns.forEachIndexed { column, items ->
            val wheel = WheelView(context).apply {
                setTextFormatter(PlainPickerAdapter())
                setVisibleItems(7)
                setTextSize(18f)
                setCurved(true)
                setAutoFitTextSize(true)
                setSelectedTextColor(context.getColor(R.color.fin_color_text_picker_auto))
                setNormalTextColor(context.getColor(R.color.fin_color_unselected_text_picker_auto))
                setShowDivider(true)
                setDividerColor(context.getColor(R.color.fin_color_divider_picker_auto))
                setDividerHeight(0.5f)
                setLineSpacing(17f)
                setData(items)
                // A column with no entry in current starts at position 0.
                setSelectedPosition(current.getOrElse(column) { 0 })
                // Each listener keeps its own column index, so changeCallback learns which wheel
                // moved.
                setOnItemSelectedListener { _, position -> changeCallback?.invoke(column, position) }
            }
            wheels.add(wheel)
            // Zero width with weight 1 gives every column an equal share of the row.
            row.addView(wheel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener { cancel() }
        btnConfirm.setOnClickListener {
            // For example, three wheels at positions 2, 0 and 5 send [2,0,5].
            confirmCallback?.invoke(JSONArray(wheels.map { it.selectedPosition }))
            dismiss()
        }
    }

    /**
     * Shows items in column, with current selected.
     */
    fun updateColumn(column: Int, current: Int, items: MutableList<LinkageItem>) {
        // A column outside columns is ignored.
        if (column !in columns.indices) return
        columns[column] = items
        // Before initView runs there are no wheels, so only the stored items change. current is
        // not updated here, so a later initView selects from the constructor's positions.
        wheels.getOrNull(column)?.run {
            setData(items)
            setSelectedPosition(current)
        }
    }
}
