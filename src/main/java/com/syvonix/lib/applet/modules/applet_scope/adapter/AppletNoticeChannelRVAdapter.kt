/*
 * Lists notice channels, each with a title and an on/off switch. Toggling a switch updates that
 * item's isChecked and then calls onSwitchChanged with the item and the new value. updateItems
 * swaps in a new list and redraws every row.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo

class AppletNoticeChannelRVAdapter(
    private var items: List<TemplateChannelAuthInfo>,
    private val onSwitchChanged: (TemplateChannelAuthInfo, Boolean) -> Unit
) : RecyclerView.Adapter<AppletNoticeChannelRVAdapter.ViewHolder>() {

    /**
     * Looks up both views once when the holder is created, so binding does not search the view
     * tree again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(AppResources.id.finTvChannelTitle)
        val switch: Switch = itemView.findViewById(AppResources.id.channelSwitch)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(AppResources.layout.fin_applet_item_notice_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleText.text = item.channelName
        // Removing the old listener before setting isChecked stops a recycled row from reporting
        // the previous item's toggle while it is being rebound.
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.isChecked = item.isChecked

        holder.switch.setOnCheckedChangeListener { _, isChecked ->
            // 同步修改数据
            item.isChecked = isChecked
            // 通知外部处理逻辑
            onSwitchChanged.invoke(item, isChecked)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Only the list reference is replaced, and every visible row is rebound. There are no per-item
     * change animations.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(newList: List<TemplateChannelAuthInfo>) {
        this.items = newList
        notifyDataSetChanged()
    }
}
