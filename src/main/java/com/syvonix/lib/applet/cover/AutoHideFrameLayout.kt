/*
 * A FrameLayout that becomes visible when a Cover child is added and turns GONE once its last
 * child is removed. The hierarchy listener set in init drives both changes, so adding a child that
 * is not a Cover never shows it.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class AutoHideFrameLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                showIfCover(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun hideIfEmpty() {
        // childCount is read after the removal, so 0 means the last child has just left.
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

    private fun showIfCover(child: View?) {
        if (child is Cover<*>) {
            visibility = View.VISIBLE
        }
    }
}
