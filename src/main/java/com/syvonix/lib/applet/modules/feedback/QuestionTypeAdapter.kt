/*
 * Binds each FeedbackQuestionType to a row in the type list. The row text is looked up from the
 * type's resId, and a tap anywhere on the row goes to itemClick. After a tap the row stays
 * unclickable for 500 ms, so a double tap does not fire the callback twice.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.multitype.ItemViewBinder
import com.syvonix.lib.applet.modules.ext.getLocalResString

/**
 * Holds the context only to resolve label strings; the click handler comes from the screen that
 * registers this binder.
 */
class QuestionTypeAdapter(
    private val context: Context,
    private val itemClick: (FeedbackQuestionType) -> Unit
) : ItemViewBinder<FeedbackQuestionType, QuestionTypeAdapter.TypeViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TypeViewHolder =
        TypeViewHolder(
            inflater.inflate(
                R.layout.fin_applet_activity_feedback_type_item,
                parent,
                false
            )
        )


    override fun onBindViewHolder(
        holder: TypeViewHolder,
        item: FeedbackQuestionType
    ) {
        holder.typeText.text = context.getLocalResString(item.resId)
        holder.itemView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Disabled before invoking, since the handler in FeedBackTypeListActivity
                    // starts the submit activity and a second tap before it appears would start
                    // another.
                    holder.itemView.isClickable = false
                    itemClick.invoke(item)
                    //重新开始点击
                    holder.itemView.postDelayed(object : Runnable {
                        override fun run() {
                            holder.itemView.isClickable = true
                        }
                    }, 500)
                }
            }
        )
    }

    class TypeViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val typeText: TextView = itemView.findViewById(R.id.tv_question_type)//标题

    }
}
