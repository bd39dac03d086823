package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * A cover view: a native view laid over the page, placed and styled by its CoverParams through
 * its adapter T.
 */
internal interface Cover<T : BaseCover> {
    var coverParams: CoverParams

    /**
     * The layout the adapter puts its content in, and child covers go into.
     */
    val contentView: FrameLayout

    /**
     * The cover this one was inserted into, if any; positions are then relative to it.
     */
    val parentCover: Cover<*>?

    /**
     * A child cover was attached with this cover as its parent.
     */
    fun onCoverAdded(cover: Cover<out BaseCover>)

    fun update(coverParams: CoverParams)

    interface Callback {
        fun onTap(cover: Cover<out BaseCover>, event: MotionEvent)
    }
}
