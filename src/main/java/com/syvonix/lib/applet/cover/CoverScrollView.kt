/*
 * A vertical ScrollView that acts as a cover. Its single child is contentView, a FrameLayout
 * holding the child covers so they scroll together. Construction adds contentView and has a
 * BlankCoverAdapter attach the view under the parent with the given params, and update re-lays it
 * out through the same adapter. onTouchEvent tells scrolls from taps by comparing scrollY with its
 * value at ACTION_DOWN.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * A scrolling cover: child covers go into its content layout, which scrolls vertically. Scrolls
 * and taps go to scrollCallback.
 */
@SuppressLint("ViewConstructor")
internal class CoverScrollView(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    private val scrollCallback: ScrollCallback?
) : ScrollView(context), Cover<BlankCoverAdapter> {

    override lateinit var coverParams: CoverParams

    override val contentView: FrameLayout = FrameLayout(context)

    /**
     * Set once from the constructor's parent; a plain FrameLayout parent gives null.
     */
    override val parentCover: Cover<*>? = parent as? Cover<*>

    private val coverAdapter = BlankCoverAdapter(context, this, this)

    private var downScrollY = 0

    init {
        // A ScrollView takes only one direct child, so child covers go into contentView and not
        // into the scroll view itself.
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        coverAdapter.attach(parent, coverParams)
    }

    override fun onCoverAdded(cover: Cover<out BaseCover>) {
        if (cover is View) {
            // Marks the child as inside a scrolling cover before adding it; covers that are not
            // Views are ignored.
            cover.coverParams.inScrollCoverView = true
            contentView.addView(cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun update(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        val callback = scrollCallback ?: return handled
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downScrollY = scrollY
            MotionEvent.ACTION_MOVE -> if (scrollY != downScrollY) callback.onScroll(this, event)
            // ScrollView scrolls first. Example: down at scrollY 0 and up at 0 is a tap, while up
            // at 120 reports a last scroll.
            MotionEvent.ACTION_UP -> if (scrollY == downScrollY) callback.onTap(this, event) else callback.onScroll(this, event)
        }
        return true
    }

    interface ScrollCallback {
        fun onScroll(view: Cover<out BaseCover>, event: MotionEvent)

        fun onTap(view: Cover<out BaseCover>, event: MotionEvent)
    }
}
