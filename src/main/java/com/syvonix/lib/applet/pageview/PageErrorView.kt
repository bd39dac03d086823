package com.syvonix.lib.applet.pageview

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The page's error screen: a title such as "Load failed(12001)" over a notice. In lazy-load mode
 * the notice says that a part of the applet could not be loaded.
 */
class PageErrorView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
    }

    private val messageView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(Color.GRAY)
        gravity = Gravity.CENTER
    }

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setLazyLoadMode(false)
    }

    fun setLazyLoadMode(lazyLoad: Boolean) {
        messageView.setText(
            if (lazyLoad) R.string.fin_applet_page_lazy_load_failed else R.string.fin_applet_page_load_failed_notice
        )
    }
}
