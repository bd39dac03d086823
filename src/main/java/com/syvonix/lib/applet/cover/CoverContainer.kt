/*
 * A FrameLayout that is at once a cover and the layout of its content and child covers. attach
 * hands placement to coverAdapter, update re-lays it out through the same adapter, and
 * onCoverAdded stacks child views inside it.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.pageview.PageCore

/**
 * A cover that is itself the layout of its content and of its child covers. A tap on it goes to
 * callback.
 */
@SuppressLint("ViewConstructor")
internal abstract class CoverContainer<T : BaseCover>(context: Context) : FrameLayout(context), Cover<T> {

    abstract val callback: Cover.Callback?

    abstract val coverAdapter: T

    override lateinit var coverParams: CoverParams

    override val contentView: FrameLayout
        get() = this

    override var parentCover: Cover<*>? = null

    fun attach(parent: FrameLayout, coverParams: CoverParams, pageCore: PageCore?) {
        // A plain FrameLayout parent that is not a cover leaves parentCover null.
        parentCover = parent as? Cover<*>
        coverAdapter.attach(parent, coverParams)
    }

    override fun onCoverAdded(cover: Cover<out BaseCover>) {
        addCover(cover)
    }

    open fun addCover(cover: Cover<*>) {
        // Only covers that are Views can be added; any other cover is ignored. Children fill the
        // width and wrap their height.
        if (cover is View) {
            addView(cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun update(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no callback the FrameLayout default decides. Otherwise the whole gesture is
        // consumed, since returning true keeps ACTION_UP arriving, and only ACTION_UP fires onTap.
        val callback = callback ?: return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            callback.onTap(this, event)
        }
        return true
    }
}
