/*
 * Cover container built on CoverImageAdapter that attaches itself as soon as its public
 * constructor runs. Covers added to it inherit its inScrollCoverView flag, and size changes are
 * forwarded to an optional listener.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.pageview.PageCore

@SuppressLint("ViewConstructor")
internal class HostCoverView private constructor(
    context: Context, internal val host: Host?, override val callback: Cover.Callback?,
    private val sizeListener: SizeChangeListener?
) : CoverContainer<CoverImageAdapter>(context) {
    override val coverAdapter = CoverImageAdapter(context, this)

    constructor(
        context: Context, host: Host?, parent: FrameLayout, coverParams: CoverParams,
        pageCore: PageCore?, callback: Cover.Callback?, sizeListener: SizeChangeListener?
    ) :
            this(context, host, callback, sizeListener) {
        // This runs after the primary constructor and property initializers, so coverAdapter
        // already exists when attach runs.
        attach(parent, coverParams, pageCore)
    }

    override fun onCoverAdded(cover: Cover<out BaseCover>) {
        // Only covers that are Views receive the flag. This container's coverParams must already
        // be set, which attach ensures before it calls onCoverAdded.
        if (cover is View) {
            cover.coverParams.inScrollCoverView = this.coverParams.inScrollCoverView
        }
    }

    fun notifySizeChanged(width: Int, height: Int) {
        sizeListener?.onSizeChanged(this, width, height)
    }

    interface SizeChangeListener {
        fun onSizeChanged(coverView: HostCoverView, width: Int, height: Int)
    }

}
