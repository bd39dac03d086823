/*
 * Shows a static hint screen. It inflates its layout, pads the root and the navigation bar from
 * the window insets, and sets the title. Nothing is read from the intent and no listeners are
 * added.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar
import compat.ViewInsetsHelper

internal class FeedBackCombineHintActivity : FeedBackBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint)
        initView()
    }

    private fun initView(){
        findViewById<NavigationBar>(R.id.navigationBar).run{
            // Side insets go to the root, the top inset to the navigation bar
            ViewInsetsHelper.setOnApplyWindowInsetsListener(this) { v, insets ->
                val root = this@FeedBackCombineHintActivity.findViewById<LinearLayout>(R.id.root)
                // Only the root's left and right padding follow the insets; its top and bottom
                // keep their layout values.
                root.setPadding(insets.systemWindowInsetLeft, root.paddingTop, insets.systemWindowInsetRight, root.paddingBottom)
                v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
                insets
            }
            setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title))
        }
    }

}
