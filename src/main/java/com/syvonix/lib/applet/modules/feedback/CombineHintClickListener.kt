/*
 * Opens the combine-hint screen for the activity's app when clicked, then ignores further clicks
 * on the view for delay milliseconds.
 */
package com.syvonix.lib.applet.modules.feedback

import android.view.View
import com.syvonix.lib.applet.main.startFeedBackCombineHintActivity

class CombineHintClickListener(private val view: View, private val delay: Int, private val activity: FeedBackSubmitActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        view.isClickable = false
        activity.startFeedBackCombineHintActivity(activity.appId)
        view.postDelayed({
            view.isClickable = true
        }, delay.toLong())
    }
}
