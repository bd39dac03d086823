package com.syvonix.lib.applet.page.view.moremenu

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost

/**
 * The applet's "more" menu: a panel of items over a dimmed page, opened from the capsule. A click
 * on an item goes to the listener and closes the menu; a click outside closes it.
 */
abstract class AbsMoreMenu(context: Context) : FrameLayout(context) {

    interface OnMoreMenuItemClickListener {
        fun onMoreMenuItemClick(itemId: String)
    }

    protected var listener: OnMoreMenuItemClickListener? = null

    fun setMoreMenuListener(listener: OnMoreMenuItemClickListener?) {
        this.listener = listener
    }

    abstract fun show()

    abstract fun updateOrientation(orientation: Int)

    companion object {
        const val ITEM_FEEDBACK = "feedback"

        fun create(appHost: AppHost): AbsMoreMenu = MoreMenu(appHost.activity)
    }

    @SuppressLint("ViewConstructor")
    private class MoreMenu(context: Context) : AbsMoreMenu(context) {

        private val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
        }

        init {
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#66000000"))
            setOnClickListener { visibility = View.GONE }
            addItem(ITEM_FEEDBACK, context.getString(R.string.fin_applet_more_menu_feedback_and_complaint))
            addItem(null, context.getString(R.string.fin_applet_cancel))
            addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }

        private fun addItem(itemId: String?, text: String) {
            val density = resources.displayMetrics.density
            panel.addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setOnClickListener {
                    this@MoreMenu.visibility = View.GONE
                    itemId?.let { listener?.onMoreMenuItemClick(it) }
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * density).toInt()))
        }

        override fun show() {
            visibility = View.VISIBLE
            bringToFront()
        }

        /**
         * In landscape the panel takes the right half of the screen, in portrait the whole width.
         */
        override fun updateOrientation(orientation: Int) {
            val params = panel.layoutParams as LayoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = resources.displayMetrics.widthPixels / 2
                params.gravity = Gravity.BOTTOM or Gravity.END
            } else {
                params.width = LayoutParams.MATCH_PARENT
                params.gravity = Gravity.BOTTOM
            }
            panel.layoutParams = params
        }
    }
}
