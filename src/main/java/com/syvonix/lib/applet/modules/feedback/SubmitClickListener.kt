/*
 * Checks the feedback form when the submit view is clicked and, if it passes and nothing is being
 * submitted, starts a submission. If the log box is checked, the log archive is uploaded first,
 * then the form is submitted. Each click makes the view unclickable for delay milliseconds. The
 * activity's isSubmitting flag blocks repeat submissions until a failed request clears it.
 */
package com.syvonix.lib.applet.modules.feedback

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class SubmitClickListener(private val view: View, private val delay: Int, private val activity: FeedBackSubmitActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        view.isClickable = false
        val content = activity.contentEdit.text.toString()
        // blocked is true when a check fails. proSuggestion and dysfunction need at least 10
        // characters, so a 9-character suggestion is blocked with a toast. Every other type needs
        // non-empty content and at least one uploaded image.
        val blocked = when (activity.questionType) {
            "proSuggestion",
            "dysfunction" -> {
                if (content.length < 10) {
                    activity.showToast(
                        activity.getString(
                            if (activity.questionType == "proSuggestion") {
                                R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words
                            } else {
                                R.string.fin_applet_fdbk_report_description_not_less_than_10_words
                            }
                        )
                    )
                    true
                } else {
                    false
                }
            }
            else -> {
                when {
                    content.isEmpty() -> {
                        activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_content_hint))
                        true
                    }
                    activity.countSelectedImages() < 1 -> {
                        activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_need_evidence_img))
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

        if (!blocked && !activity.isSubmitting) {
            activity.isSubmitting = true

            // The log callback always reports success, with the log file's id or an empty string.
            // Either way that value becomes submitFeedback's screenshot argument.
            if (activity.isLogUploadChecked()) {
                activity.uploadLogFile(object : FinSimpleCallback<String>() {
                    override fun onSuccess(result: String) {
                        super.onSuccess(result)
                        activity.submitFeedback(result)
                    }
                })
            } else {
                activity.submitFeedbackDefault()
            }
        }

        // This runs even when the click was blocked, so the view always becomes clickable again.
        view.postDelayed({
            view.isClickable = true
        }, delay.toLong())
    }
}
