/*
 * Inflates a confirm bar view whose complete button calls the callback's onConfirm and then hides
 * the soft keyboard. applyKeyboardHeight sets a dark or light background and sets the bottom
 * margin to the keyboard height minus the callback's offset, so the bar sits just above the
 * keyboard. The callback is dropped on detach, and onDismiss does nothing.
 */
package com.syvonix.lib.applet.input.editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.components.keyboard.KeyboardBar
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import kotlinx.android.synthetic.main.fin_applet_text_area_confirm_bar.view.*

internal class TextAreaConfirmBar(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KeyboardBar {

    interface ConfirmBarCallback {
        val barOffset: Int
        fun onConfirm()
    }

    var callback: ConfirmBarCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        // onConfirm runs before the keyboard is hidden.
        findViewById<TextView>(R.id.tvComplete).setOnClickListener {
            callback?.onConfirm()
            KeyboardUtils.hideSoftInput(context)
        }
    }

    override fun applyKeyboardHeight(height: Int) {
        if (ThemeModeUtil.isNeedSetDarkMode(FinAppEnv.getFinAppConfig().uiConfig, context)) {
            flRoot.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            flRoot.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }

        // Example: keyboard 800 px and offset 120 px give a bottomMargin of 680. The cast needs
        // FrameLayout.LayoutParams to be attached already, as they are when ConfirmBarController
        // adds the bar.
        val offset = callback?.barOffset ?: 0
        (layoutParams as LayoutParams).bottomMargin = height - offset

        // A new margin takes effect only on the next layout pass.
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detach, the offset reads 0 and a click on complete only hides the keyboard.
        callback = null
    }

    override fun onDismiss() {

    }

}
