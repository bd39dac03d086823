/*
 * A text cover container whose CoverTextAdapter uses this view as both the cover and its frame.
 * The public constructor attaches the view to its parent straight away. Nested covers added later
 * copy its inScrollCoverView flag and are laid out at wrap-content size.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.pageview.PageCore

@SuppressLint("ViewConstructor")
internal class TextCoverView private constructor(context: Context, override val callback: Cover.Callback?) : CoverContainer<CoverTextAdapter>(context) {

    override val coverAdapter: CoverTextAdapter = CoverTextAdapter(context, this, this)

    override fun addCover(cover: Cover<*>) {
        // Covers that are not Views are ignored.
        if (cover is View) {
            cover.coverParams.inScrollCoverView = coverParams.inScrollCoverView
            addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, pageCore: PageCore?, callback: Cover.Callback?) : this(context, callback) {
        attach(parent, coverParams, pageCore)
    }
}
