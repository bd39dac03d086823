/*
 * Shows a list of feedback question types and opens the submit screen for the one tapped. The
 * intent's QUESTION_TYPE string picks both the title and which of the two fixed lists is shown.
 * That same string and the intent's appId are passed unchanged to startFeedBackSubmitActivity,
 * together with the tapped type's name. Subclassing FeedBackBaseActivity puts this screen in the
 * list that finishAll closes.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import kotlinx.android.synthetic.main.fin_applet_activity_feedback_type_list.*

/**
 * 问题选择页面
 */
class FeedBackTypeListActivity : FeedBackBaseActivity() {

    // Built once per activity and handed to the list; the binder registered in initView decides
    // how FeedbackQuestionType items are drawn.
    private val adapter = MultiTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_type_list)
        initView()
    }

    private fun initView() {
        // Splits the system window insets across three views: the root takes the left and right
        // insets, the navigation bar takes the top one as padding, and the list takes the bottom
        // one. Each view keeps its other paddings, and the insets are returned unchanged rather
        // than consumed.
        ViewCompat.setOnApplyWindowInsetsListener(
            navigationBar,
            object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    root.setPadding(
                        insets.systemWindowInsetLeft,
                        root.paddingTop,
                        insets.systemWindowInsetRight,
                        root.paddingBottom
                    )
                    v.setPadding(
                        v.paddingLeft,
                        insets.systemWindowInsetTop,
                        v.paddingRight,
                        v.paddingBottom
                    )
                    rv_question_types.setPadding(
                        rv_question_types.paddingLeft,
                        rv_question_types.paddingTop,
                        rv_question_types.paddingRight,
                        insets.systemWindowInsetBottom
                    )
                    return insets
                }
            }
        )
        // A missing extra becomes an empty string, which matches no branch below and so gets the
        // complaint title and COMPLAINT_TYPES.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = intent.appId.nullToEmpty()
        // Only the title looks at all three cases; setItems below tests for "dysfunction" alone,
        // so "proSuggestion" shows the product-suggestion title over COMPLAINT_TYPES.
        when(questionType){
           "dysfunction" -> {
               navigationBar.setTitle(getString(R.string.fin_applet_fdbk_abnormal_function))
           }
            "proSuggestion" -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_product_suggestions))
            }
           else ->{
               navigationBar.setTitle(getString(R.string.fin_applet_fdbk_complaint_and_report))
           }
        }

        rv_question_types.run {
            layoutManager = LinearLayoutManager(context)
            // Inside run, a bare adapter would name the RecyclerView's own property, so the
            // activity's field is reached through the labelled this.
            adapter =
                    this@FeedBackTypeListActivity.adapter.apply {
                        // A tap hands the appId and questionType captured here, plus the tapped
                        // type's name, to the submit screen.
                        register(
                            FeedbackQuestionType::class.java,
                            QuestionTypeAdapter(this@FeedBackTypeListActivity) { feedbackQuestionType ->
                                startFeedBackSubmitActivity(
                                    appId,
                                    questionType,
                                    feedbackQuestionType.name
                                )
                            }
                        )
                        setItems(
                            if (questionType == "dysfunction") {
                                APP_QUESTION_TYPES
                            } else {
                                COMPLAINT_TYPES
                            }
                        )
                    }

        }


    }


    companion object {
        /**
         * Shown only when QUESTION_TYPE is "dysfunction"; list order is display order.
         */
        private val APP_QUESTION_TYPES =
            mutableListOf(
                FeedbackQuestionType.CANT_OPEN_APP,
                FeedbackQuestionType.APP_FALL_BACK,
                FeedbackQuestionType.APP_STUCK,
                FeedbackQuestionType.WB_SCREE,
                FeedbackQuestionType.CRASH,
                FeedbackQuestionType.SURFACE_MIS,
                FeedbackQuestionType.SURFACE_LOAD_SLOW,
                FeedbackQuestionType.OTHER
            )
        /**
         * Shown for every other QUESTION_TYPE value, including a missing one.
         */
        private val COMPLAINT_TYPES =
            mutableListOf(
                FeedbackQuestionType.PORNOGRAPHIC,
                FeedbackQuestionType.ERR_GUIDE,
                FeedbackQuestionType.HARASS,
                FeedbackQuestionType.FAKE,
                FeedbackQuestionType.SMEAR_CAMPAIGN,
                FeedbackQuestionType.INCONSISTEN_SVR,
                FeedbackQuestionType.ILLEGAL_CRIME,
                FeedbackQuestionType.TORT,
                FeedbackQuestionType.DISINFORMATION,
                FeedbackQuestionType.COLL_PRI_INFO,
                FeedbackQuestionType.REPORT_OTHER
            )
    }


}
