/*
 * Caches the title, switch and time views of one row so AppletNoticeAuthRVAdapter can bind them
 * without repeated lookups.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R as AppResources

class AppletNoticeTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val titleTv: TextView = itemView.findViewById(AppResources.id.titleTv)
    val valueSwitch: Switch = itemView.findViewById(AppResources.id.switchButton)
    val timeTV: TextView = itemView.findViewById(AppResources.id.timeTv)

}
