package com.syvonix.lib.applet.media.video.cast.ui

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.externallib.multitype.ItemViewBinder
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.modules.ext.DisplayUtils

/** A device row of the cast popup. */
class CastDeviceItem(val name: String, val device: CastMediaDevice, var isSelected: Boolean = false)

/** A section title of the cast popup, with a spinner while searching. */
class CastTitleItem(val title: String, var isLoading: Boolean)

class CastDeviceItemViewBinder(private val onClick: (CastDeviceItem) -> Unit) :
    ItemViewBinder<CastDeviceItem, CastDeviceItemViewBinder.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder {
        val context = parent.context
        val pad = DisplayUtils.dp2px(context, 16)
        return Holder(TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(pad, pad, pad, pad)
            textSize = 15F
        })
    }

    override fun onBindViewHolder(holder: Holder, item: CastDeviceItem) {
        holder.text.text = item.name
        holder.text.setTextColor(if (item.isSelected) Color.parseColor("#4285F4") else Color.DKGRAY)
        holder.text.setOnClickListener { onClick(item) }
    }
}

class CastTitleItemViewBinder : ItemViewBinder<CastTitleItem, CastTitleItemViewBinder.Holder>() {

    class Holder(view: LinearLayout, val title: TextView, val progress: ProgressBar) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder {
        val context = parent.context
        val pad = DisplayUtils.dp2px(context, 16)
        val size = DisplayUtils.dp2px(context, 14)
        val title = TextView(context).apply {
            textSize = 13F
            setTextColor(Color.GRAY)
        }
        val progress = ProgressBar(context)
        val row = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(title)
            addView(progress, LinearLayout.LayoutParams(size, size).apply { marginStart = pad / 2 })
        }
        return Holder(row, title, progress)
    }

    override fun onBindViewHolder(holder: Holder, item: CastTitleItem) {
        holder.title.text = item.title
        holder.progress.visibility = if (item.isLoading) android.view.View.VISIBLE else android.view.View.GONE
    }
}
