/*
 * Shows one row per notice channel with its name, a switch for its checked state and its last
 * update time. Toggling a switch writes the new state into that same info object and then passes
 * the object to the callback. Every row uses one layout and an AppletNoticeTypeViewHolder.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The switch listener mutates the objects held in list, so anyone holding those objects sees each
 * toggle.
 */
class AppletNoticeAuthRVAdapter(
    private val appId: String,
    var list: List<TemplateChannelAuthInfo>,
    val callback: AppletNoticeAuthTypeCheckCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val VIEW_TYPE_ON = 1
        private const val VIEW_TYPE_OFF = 0
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val info= list[position]
        val holder = viewHolder as AppletNoticeTypeViewHolder

        holder.titleTv.text = info.channelName
        // Clearing the listener first keeps a recycled holder's previous listener from firing
        // while isChecked is set for the new row, which would report the wrong item.
        holder.valueSwitch.setOnCheckedChangeListener(null)
        holder.valueSwitch.isChecked = info.isChecked
        holder.timeTV.text = formatTime(info.updateTime)

        // The lambda captures this row's info. It stores the new state so a later rebind shows it.
        holder.valueSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            info.isChecked = isChecked
            callback.onCheckChanged(info)
        }
    }

    /**
     * Returns 1 for checked rows and 0 otherwise. onCreateViewHolder ignores viewType, but
     * RecyclerView still keeps a separate recycle pool for each value.
     */
    override fun getItemViewType(position: Int): Int =
            if (list[position].isChecked) {
                VIEW_TYPE_ON
            } else VIEW_TYPE_OFF

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(AppResources.layout.fin_applet_item_detail_switch, viewGroup, false)
        return AppletNoticeTypeViewHolder(view)
    }

    /**
     * Treats time as epoch milliseconds and formats it in the default locale and time zone; for
     * example, 0 in UTC gives "1970-01-01 00:00:00". Any exception yields an empty string.
     */
    fun formatTime(time: Long): String {
        return try {
            SimpleDateFormat(
                DEFAULT_FORMAT,
                Locale.getDefault()
            ).format(Date(time))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
