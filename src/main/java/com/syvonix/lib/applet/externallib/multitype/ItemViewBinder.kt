package com.syvonix.lib.applet.externallib.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Creates and binds the rows of one item class in a MultiTypeAdapter.
 */
abstract class ItemViewBinder<T, VH : RecyclerView.ViewHolder> {

    abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH

    abstract fun onBindViewHolder(holder: VH, item: T)
}
