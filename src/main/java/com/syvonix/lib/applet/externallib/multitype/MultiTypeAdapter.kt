/*
 * Gives each registered item class a view type equal to its index in two parallel lists, classes
 * and binders. getItemViewType finds that index for an item, and the same index picks the binder
 * that creates and binds the row.
 */
package com.syvonix.lib.applet.externallib.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter whose rows come from the binder registered for each item's class.
 */
class MultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val classes = ArrayList<Class<*>>()
    private val binders = ArrayList<ItemViewBinder<*, *>>()
    private var items: List<*> = emptyList<Any>()

    fun <T> register(clazz: Class<T>, binder: ItemViewBinder<T, *>) {
        val index = classes.indexOf(clazz)
        // Registering a class again replaces its binder and keeps its view type.
        if (index >= 0) {
            binders[index] = binder
        } else {
            classes.add(clazz)
            binders.add(binder)
        }
    }

    /**
     * Only swaps the list; the caller has to notify the adapter of the change.
     */
    fun setItems(items: List<*>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // A null item throws, since it has no class to match.
        val item = items[position] ?: error("null item at $position")
        // The first registered class the item is an instance of wins, so a superclass registered
        // before a subclass takes that subclass's items.
        val index = classes.indexOfFirst { it.isInstance(item) }
        require(index >= 0) { "no binder registered for ${item.javaClass.name}" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].onCreateViewHolder(LayoutInflater.from(parent.context), parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The unchecked cast relies on register pairing each binder with the class at the same
        // index.
        val binder = binders[holder.itemViewType] as ItemViewBinder<Any?, RecyclerView.ViewHolder>
        binder.onBindViewHolder(holder, items[position])
    }
}
