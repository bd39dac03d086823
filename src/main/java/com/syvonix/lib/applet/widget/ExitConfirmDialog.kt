/*
 * Builds a two-button confirm dialog entirely in code in the constructor, with no layout resource.
 * Each button stays hidden until its setter is called, and a click on either first dismisses the
 * dialog and then calls the listener; the confirm listener also receives the message text as shown
 * at that moment.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A confirm dialog: title, message, and a cancel and a confirm button side by side.
 */
class ExitConfirmDialog(context: Context) : Dialog(context) {

    /**
     * Only the positive button calls this, always with isPositive true.
     */
    fun interface OnConfirmListener {
        fun onConfirm(content: String, isPositive: Boolean)
    }

    /**
     * Converts dp to pixels: 20 dp at density 2.0 gives 40 px.
     */
    private val density = context.resources.displayMetrics.density
    private val titleView = text(17f, Color.BLACK)
    private val messageView = text(14f, Color.DKGRAY)
    /**
     * Both buttons start GONE; with only one shown, its weight makes it fill the whole row.
     */
    private val negativeButton = text(16f, Color.DKGRAY).apply { visibility = View.GONE }
    private val positiveButton = text(16f, Color.parseColor("#4285F4")).apply { visibility = View.GONE }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = (20 * density).toInt()
        val buttons = LinearLayout(context).apply {
            // Zero width with weight 1 splits the row equally between the visible buttons, each 48
            // dp tall.
            addView(negativeButton, LinearLayout.LayoutParams(0, (48 * density).toInt(), 1f))
            addView(positiveButton, LinearLayout.LayoutParams(0, (48 * density).toInt(), 1f))
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Bottom padding is zero; the button row's 48 dp height ends the panel.
            setPadding(pad, pad, pad, 0)
            addView(titleView)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(messageView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = pad / 2 })
            addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = pad })
        })
    }

    private fun text(sp: Float, color: Int) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        gravity = Gravity.CENTER
    }

    override fun setTitle(titleId: Int) {
        titleView.setText(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
    }

    fun setMessageMaxLines(maxLines: Int) {
        messageView.maxLines = maxLines
    }

    fun setPositiveButton(textId: Int, listener: OnConfirmListener?) {
        positiveButton.setText(textId)
        positiveButton.visibility = View.VISIBLE
        positiveButton.setOnClickListener {
            // The dialog is dismissed before the listener runs.
            dismiss()
            listener?.onConfirm(messageView.text.toString(), true)
        }
    }

    fun setNegativeButton(textId: Int, listener: View.OnClickListener?) {
        negativeButton.setText(textId)
        negativeButton.visibility = View.VISIBLE
        negativeButton.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
    }
}
