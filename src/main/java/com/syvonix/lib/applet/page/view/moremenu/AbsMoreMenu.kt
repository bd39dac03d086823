/*
 * Builds the more menu as a full-screen dimmed frame holding a bottom panel of text rows, one per
 * action plus a cancel row. The host gets it from create, wires a listener with
 * setMoreMenuListener and calls show to open it; show refreshes the favorite row's text from the
 * favorite manager before making the menu visible. An item click hides the menu, runs the about or
 * favorite action built into the menu, then hands the item id to the listener, so the listener
 * sees those clicks too.
 */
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
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.startAboutAppletActivity

/**
 * The applet's "more" menu: a panel of items over a dimmed page, opened from the capsule. A click
 * on an item goes to the listener and closes the menu; a click outside closes it. The menu itself
 * opens the about screen and adds or removes the applet's favorite.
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
        const val ITEM_ABOUT = "about"
        const val ITEM_FAVORITE = "favorite"

        // MoreMenu is private, so callers depend only on the abstract type.
        fun create(appHost: AppHost): AbsMoreMenu = MoreMenu(appHost)
    }

    @SuppressLint("ViewConstructor")
    private class MoreMenu(private val host: AppHost) : AbsMoreMenu(host.activity) {

        private val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // The clickable panel consumes taps on itself, so only taps on the dimmed area reach
            // the frame's listener that closes the menu.
            isClickable = true
        }

        init {
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#66000000"))
            setOnClickListener { visibility = View.GONE }
            // The favorite row starts with empty text that show fills in; with the host's hide
            // flag set the row is never added and show finds no view by its tag.
            if (!host.finAppConfig.uiConfig.isHideFavoriteMenu) addItem(ITEM_FAVORITE, "")
            addItem(ITEM_ABOUT, context.getString(R.string.fin_applet_about_title))
            addItem(ITEM_FEEDBACK, context.getString(R.string.fin_applet_more_menu_feedback_and_complaint))
            // A null id makes the cancel row: its click only hides the menu and reaches neither
            // onItemClick nor the listener.
            addItem(null, context.getString(R.string.fin_applet_cancel))
            addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }

        private fun addItem(itemId: String?, text: String) {
            val density = resources.displayMetrics.density
            panel.addView(TextView(context).apply {
                this.text = text
                // The item id doubles as the tag show uses to find the favorite row.
                tag = itemId
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setOnClickListener {
                    this@MoreMenu.visibility = View.GONE
                    itemId?.let { onItemClick(it) }
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * density).toInt()))
        }

        /**
         * Comparing with true turns a null answer from the favorite manager into not favorite.
         */
        private fun isFavorite() = AppletFavoriteManager.instance.isFavorite(host.finAppConfig.userId, host.appId) == true

        private fun onItemClick(itemId: String) {
            val callback = object : FinCallback<Any> {
                override fun onSuccess(result: Any?) = Unit
                // Add and remove report a failure as a toast with its error text; success needs no
                // feedback here.
                override fun onError(code: Int, error: String?) = Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
            when (itemId) {
                ITEM_ABOUT -> context.startAboutAppletActivity(host.appId)
                // The action follows the state at click time: a current favorite is removed,
                // otherwise one is added.
                ITEM_FAVORITE -> if (isFavorite()) AppletFavoriteManager.instance.removeFavorite(host, callback)
                    else AppletFavoriteManager.instance.addFavorite(host, callback)
            }
            // The listener gets every non-null id, after the menu's own action has been started.
            listener?.onMoreMenuItemClick(itemId)
        }

        /** The favorite item offers to add or to remove, by the cached favorite state. */
        override fun show() {
            panel.findViewWithTag<TextView>(ITEM_FAVORITE)?.setText(
                if (isFavorite()) R.string.fin_applet_more_menu_remove_favorite else R.string.fin_applet_more_menu_add_favorite
            )
            visibility = View.VISIBLE
            bringToFront()
        }

        /**
         * In landscape the panel takes the right half of the screen, in portrait the whole width.
         */
        override fun updateOrientation(orientation: Int) {
            val params = panel.layoutParams as LayoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // On a screen 2400 px wide the panel becomes 1200 px wide, anchored to the bottom
                // right.
                params.width = resources.displayMetrics.widthPixels / 2
                params.gravity = Gravity.BOTTOM or Gravity.END
            } else {
                params.width = LayoutParams.MATCH_PARENT
                params.gravity = Gravity.BOTTOM
            }
            // Assigning the params again makes the panel lay out with the new width and gravity.
            panel.layoutParams = params
        }
    }
}
