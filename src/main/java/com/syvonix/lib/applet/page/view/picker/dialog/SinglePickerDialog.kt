/*
 * Builds a bottom-sheet dialog around a NumberPicker showing the item names and reports at most
 * one outcome. Confirm, the cancel button and the dialog's own cancel path all go through answer,
 * which dismisses the dialog once and ignores later calls, so onSelect or onCancel runs no more
 * than once per dialog.
 */
package com.syvonix.lib.applet.page.view.picker.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.linkage.model.LinkageItem

/**
 * A one-column picker at the bottom of the screen: cancel, the header, confirm, and a wheel of the
 * items. Confirm reports the selected index; cancel, back or a tap outside report a cancel.
 */
class SinglePickerDialog(
    context: Context,
    items: List<LinkageItem>,
    current: Int,
    header: String?,
    private val onCancel: () -> Unit,
    private val onSelect: (Int) -> Unit
) : Dialog(context) {

    private var answered = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val picker = NumberPicker(context).apply {
            minValue = 0
            // With no items the maximum is held at 0 rather than -1, leaving a single unnamed row
            // at 0.
            maxValue = (items.size - 1).coerceAtLeast(0)
            displayedValues = if (items.isEmpty()) null else items.map { it.name }.toTypedArray()
            // An out-of-range current index is clamped: 7 with five items selects 4, and -1
            // selects 0.
            value = current.coerceIn(minValue, maxValue)
            wrapSelectorWheel = false
            // Blocking focus on the picker's children keeps its text field from being edited
            // through the keyboard.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(R.string.fin_applet_cancel) { answer { onCancel() } })
            addView(TextView(context).apply {
                text = header
                gravity = Gravity.CENTER
                setTextColor(Color.DKGRAY)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // picker.value is read at click time, so confirm reports the row the wheel shows at
            // that moment.
            addView(button(R.string.fin_applet_confirm) { answer { onSelect(picker.value) } })
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar)
            addView(picker, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setOnCancelListener { answer { onCancel() } }
    }

    private fun button(textId: Int, onClick: () -> Unit) = TextView(context).apply {
        setText(textId)
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setTextColor(Color.parseColor("#4285F4"))
        setOnClickListener { onClick() }
    }

    private fun answer(action: () -> Unit) {
        if (answered) return
        // The flag is set first, so a second tap or a cancel arriving during dismissal returns
        // early.
        answered = true
        dismiss()
        action()
    }
}
