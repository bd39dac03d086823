/*
 * Builds a TextAreaConfirmBar and pins it to the bottom of the given FrameLayout. The container's
 * visibility controls both whether the bar shows and what height it reports. show() makes the
 * container visible and hands the keyboard height to the bar, which places itself above the
 * keyboard. A private callback tells the bar how far to shift for a bottom tab bar and hides the
 * page input on confirm.
 */
package com.syvonix.lib.applet.input.editor

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.pageview.PageCore

internal class ConfirmBarController(
    pageCore: PageCore,
    private val confirmBarLayout: FrameLayout
) : ConfirmBar {
    private val context by lazy { confirmBarLayout.context }

    private val confirmBar by lazy { TextAreaConfirmBar(context) }

    init {
        // Reading the lazy confirmBar here creates the bar during construction, so it always has
        // its callback before it is added to the layout.
        val callback = ConfirmBarCallbackImpl(pageCore)
        confirmBar.callback = callback

        // -1 is MATCH_PARENT width and -2 WRAP_CONTENT height; the bottom gravity is why the bar's
        // bottomMargin, set in applyKeyboardHeight, lifts it above the keyboard.
        confirmBarLayout.addView(confirmBar, FrameLayout.LayoutParams(-1, -2).apply {
            gravity = Gravity.BOTTOM
        })
    }

    /**
     * While the container is GONE this reports 0, even if the bar still keeps a height from an
     * earlier layout.
     */
    override fun getBarHeight(): Int {
        return if (confirmBarLayout.visibility == View.VISIBLE) {
            confirmBar.height
        } else {
            0
        }
    }

    /**
     * When the bar is hidden or not yet laid out (height 0), callers get
     * DisplayUtils.dp2px(context, 49) instead of 0.
     */
    override fun getBarHeightOrDefault(): Int {
        val height = getBarHeight()
        return if (height > 0) {
            height
        } else {
            DisplayUtils.dp2px(context, 49)
        }
    }

    override fun getBar(): TextAreaConfirmBar {
        return confirmBar
    }

    override fun show(keyboardHeight: Int) {
        confirmBarLayout.visibility = View.VISIBLE
        confirmBar.applyKeyboardHeight(keyboardHeight)
    }

    override fun hide() {
        confirmBarLayout.visibility = View.GONE
        confirmBar.onDismiss()
    }

    private class ConfirmBarCallbackImpl(
        private val pageCore: PageCore
    ) : TextAreaConfirmBar.ConfirmBarCallback {

        // Keeps the bar above a bottom tab bar.
        override val barOffset: Int
            get() {
                // Example: a bottom tab bar 120 px tall gives 120; a top tab bar or a page that is
                // not an AppPage gives 0.
                val page = pageCore.page
                val tabBarHeight = if (page is AppPage) page.realTabBarHeight else 0
                return if (tabBarHeight > 0 && !page.appConfig.isTopTabBar) tabBarHeight else 0
            }

        override fun onConfirm() {
            // The bar hides the soft keyboard right after this call.
            pageCore.hideInput()
        }

    }

}
