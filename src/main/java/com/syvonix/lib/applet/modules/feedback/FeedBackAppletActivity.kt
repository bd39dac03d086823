/*
 * Shows the feedback entry screen with three options and starts the next screen for whichever one
 * is tapped. initView must run after setContentView, because it looks up views in that layout.
 * Function errors and complaints open a type list first, while suggestions go straight to the
 * submit screen. Each option gets its own listener, which blocks repeat taps on that row for 500
 * ms.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.main.startFeedBackTypeListActivity
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.page.view.NavigationBar
import compat.ViewInsetsHelper

internal class FeedBackAppletActivity : FeedBackBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_applet)
        // Runs after setContentView, because every findViewById in initView needs the inflated
        // layout.
        initView()
    }

    private fun initView() {
        findViewById<NavigationBar>(R.id.navigationBar).run {
            // Side insets go to the root, the top inset to the navigation bar, the bottom inset to the scroll view
            ViewInsetsHelper.setOnApplyWindowInsetsListener(this) { v, insets ->
                val root = this@FeedBackAppletActivity.findViewById<LinearLayout>(R.id.root)
                // Keeps the root's existing top and bottom padding and replaces only its left and
                // right padding with the window insets.
                root.setPadding(insets.systemWindowInsetLeft, root.paddingTop, insets.systemWindowInsetRight, root.paddingBottom)
                v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
                val scrollView = this@FeedBackAppletActivity.findViewById<ScrollView>(R.id.scrollView)
                // The bottom inset becomes the scroll view's bottom padding, so its content is not
                // drawn under the bottom system bar; its other sides keep their padding.
                scrollView.setPadding(scrollView.paddingLeft, scrollView.paddingTop, scrollView.paddingRight, insets.systemWindowInsetBottom)
                insets
            }

            setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        }
        // The same appId from the launching intent is passed to all three listeners.
        val appId = intent.appId.nullToEmpty()
        findViewById<LinearLayout>(R.id.ll_function_error).run {
            // 500 is delayMillis: the tapped row stays unclickable for 500 ms after the next
            // screen is started.
            setOnClickListener(DysfunctionClickListener(this, 500, this@FeedBackAppletActivity, appId))
        }
        findViewById<LinearLayout>(R.id.ll_suggestion).run {
            setOnClickListener(ProSuggestionClickListener(this, 500, this@FeedBackAppletActivity, appId))
        }
        findViewById<LinearLayout>(R.id.ll_report).run {
            setOnClickListener(ComplaintClickListener(this, 500, this@FeedBackAppletActivity, appId))
        }
    }

    /**
     * The three listeners differ only in the feedback type string they pass and in which screen
     * they start.
     */
    class DysfunctionClickListener(private val view: View, private val delayMillis: Long, private val activity: FeedBackAppletActivity, private val appId: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Ignore further taps until the delay has passed
            view.isClickable = false
            // Function errors pass "dysfunction" and open the type list rather than the submit
            // screen.
            activity.startFeedBackTypeListActivity(appId, "dysfunction")
            view.postDelayed(object : Runnable {
                override fun run() {
                    view.isClickable = true
                }
            }, delayMillis)
        }
    }

    class ProSuggestionClickListener(private val view: View, private val delayMillis: Long, private val activity: FeedBackAppletActivity, private val appId: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Ignore further taps until the delay has passed
            view.isClickable = false
            // Suggestions skip the type list and open the submit screen directly with
            // "proSuggestion".
            activity.startFeedBackSubmitActivity(appId, "proSuggestion")
            view.postDelayed(object : Runnable {
                override fun run() {
                    view.isClickable = true
                }
            }, delayMillis)
        }
    }

    class ComplaintClickListener(private val view: View, private val delayMillis: Long, private val activity: FeedBackAppletActivity, private val appId: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Ignore further taps until the delay has passed
            view.isClickable = false
            // Complaints, like function errors, open the type list first, tagged "complaint".
            activity.startFeedBackTypeListActivity(appId, "complaint")
            view.postDelayed(object : Runnable {
                override fun run() {
                    view.isClickable = true
                }
            }, delayMillis)
        }
    }

}
