/*
 * Draws each cell of the feedback image grid from a FeedbackQuestionImg. An item with isImg set
 * shows its picture from imgPath and a delete button; any other item shows the plus drawable with
 * the delete button hidden. Taps on the picture and on the delete button go to the two callbacks.
 * After each tap that view stays unclickable for 500 ms, so a quick second tap is dropped.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.multitype.ItemViewBinder
import com.syvonix.lib.applet.modules.imageloader.loadImage

class FeedbackImgAdapter(
    private val context: Context,
    private val itemClick: (FeedbackQuestionImg) -> Unit,//点击回调
    private val deleteClick: (FeedbackQuestionImg) -> Unit//删除回调
) :
    ItemViewBinder<FeedbackQuestionImg, FeedbackImgAdapter.ImgViewHolder>() {

    /**
     * Views are recycled, so each branch sets the delete button's visibility itself; a listener
     * left from an earlier image item stays attached, but on a placeholder cell the button is gone
     * and cannot be tapped.
     */
    override fun onBindViewHolder(holder: ImgViewHolder, item: FeedbackQuestionImg) {
        if (item.isImg) {
            //加载图片
            (context).loadImage(holder.imageView, item.imgPath)
            //显示删除按钮
            holder.deleteView.visibility = View.VISIBLE
            holder.deleteView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Cleared before the callback so repeated taps during the 500 ms delay do
                        // not call deleteClick twice for the same item.
                        holder.deleteView.isClickable = false
                        //删除回调
                        deleteClick(item)
                        //重新开始点击
                        holder.deleteView.postDelayed(object : Runnable {
                            override fun run() {
                                holder.deleteView.isClickable = true
                            }
                        }, 500)
                    }
                }
            )
        } else {//加载加号
            holder.imageView.setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember)
            //隐藏删除按钮
            holder.deleteView.visibility = View.GONE
        }

        //点击事件
        holder.imageView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    holder.imageView.isClickable = false
                    //回调
                    itemClick(item)
                    //重新开始点击
                    holder.imageView.postDelayed(object : Runnable {
                        override fun run() {
                            holder.imageView.isClickable = true
                        }
                    }, 500)
                }
            }
        )
    }

    /**
     * Inflated without attaching, as RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ImgViewHolder {
        return ImgViewHolder(
            inflater.inflate(
                R.layout.fin_applet_activity_feedback_img_item,
                parent,
                false
            )
        )
    }


    class ImgViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.tv_img)//图片
        val deleteView: View = itemView.findViewById(R.id.ll_delete)//删除按钮

    }


}
