/*
 * Shows the confirmation after feedback is submitted, choosing title and description text from the
 * QUESTION_TYPE intent extra. After it inflates the layout and applies the window insets, initView
 * sets the bar title. It then fills both text views with either the complaint wording or the
 * generic submitted wording.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar
import compat.ViewInsetsHelper

internal class FeedBackSubmitSuccessActivity : FeedBackBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)
        initView()
    }

    private fun initView(){
        findViewById<NavigationBar>(R.id.navigationBar).run {
            // Side insets go to the root, the top inset to the navigation bar
            ViewInsetsHelper.setOnApplyWindowInsetsListener(this) { v, insets ->
                val root = this@FeedBackSubmitSuccessActivity.findViewById<LinearLayout>(R.id.root)
                root.setPadding(insets.systemWindowInsetLeft, root.paddingTop, insets.systemWindowInsetRight, root.paddingBottom)
                v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
                insets
            }
            setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        }
        // A missing extra becomes an empty string, which falls through to the generic branch.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        // This is an exact, case-sensitive match: "complaint" picks the complaint texts, while
        // "Complaint" or "dysfunction" gets the generic ones.
        if (questionType.equals("complaint")) {
            findViewById<TextView>(R.id.tv_submit_success_title).run {
                text = getString(R.string.fin_applet_fdbk_report_complaint_successful)
            }
            findViewById<TextView>(R.id.tv_submit_success_desc).run {
                text = getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
            }
        } else {
            findViewById<TextView>(R.id.tv_submit_success_title).run {
                text = getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            }
            findViewById<TextView>(R.id.tv_submit_success_desc).run {
                text = getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
            }
        }
    }

}
