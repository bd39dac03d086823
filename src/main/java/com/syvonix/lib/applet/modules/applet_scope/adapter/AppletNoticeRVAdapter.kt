/*
 * Shows one row per notice template, with its title and the names of its channels whose
 * channelStatus is 1. Clicking a row passes that template to itemClick. The detail text's width is
 * capped at half the row width minus 30 once the row has been measured.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.rest.model.TemplateInfo

class AppletNoticeRVAdapter(
    private val appId: String,
    private var list: List<TemplateInfo>,
    private val itemClick: (TemplateInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = list[position]
        val itemView = holder.itemView
        itemView.findViewById<TextView>(AppResources.id.titleTv).text = info.title

        // Collects only channels with status 1. For example, channels A (status 1) and B (status
        // 0) produce "A"; A and C, both status 1, produce "A,C".
        val namesList = ArrayList<String>()
        info.channels.forEach { channelInfo ->
            if (channelInfo.channelStatus == 1) {
                namesList.add(channelInfo.channelName)
            }
        }
        // When no channel has status 1, the row shows the "not receive" string resource instead of
        // an empty list.
        if (namesList.size == 0) {
            itemView.findViewById<TextView>(AppResources.id.detailTv).text = itemView.context.getString(AppResources.string.fat_message_not_receive)
        } else {
            itemView.findViewById<TextView>(AppResources.id.detailTv).text =
                namesList.joinToString(",")
        }

        itemView.setOnClickListener{
            itemClick.invoke(info)
        }

        // Limit the detail text to half of the row width, waiting for layout if needed
        val w = holder.itemView.width
        // A row 600 px wide gets a maxWidth of 270. A fresh row has width 0, so the limit is set
        // in a post callback after layout.
        if (w > 0) {
            holder.itemView.findViewById<TextView>(AppResources.id.detailTv).maxWidth =
                w / 2 - 30
        } else {
            holder.itemView.post {
                holder.itemView.findViewById<TextView>(AppResources.id.detailTv).maxWidth =
                    holder.itemView.width / 2 - 30
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(AppResources.layout.fin_applet_item_detail, viewGroup, false)
        // This holder keeps no view references, so onBindViewHolder looks up each view by id on
        // every bind.
        return object : RecyclerView.ViewHolder(view) {

        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(newList: List<TemplateInfo>) {
        this.list = newList
        notifyDataSetChanged()
    }
}
