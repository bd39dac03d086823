/*
 * Shows an indeterminate spinner above a message on a dark translucent panel built in code;
 * setMessage returns the dialog so it can be chained before show.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig

/**
 * A small modal spinner with a message, which the back key does not close.
 */
class LoadingDialog(context: Context, appConfig: AppConfig?) : Dialog(context) {

    private val messageView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A non-cancelable dialog also ignores a touch outside it, not just the back key.
        setCancelable(false)
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            // Alpha 0xB3 is 179 of 255, about 70 percent black.
            setBackgroundColor(Color.parseColor("#B3000000"))
            addView(ProgressBar(context))
            addView(messageView)
        })
        // A transparent window background leaves only the dark panel visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setMessage(messageId: Int): LoadingDialog {
        messageView.setText(messageId)
        return this
    }
}
