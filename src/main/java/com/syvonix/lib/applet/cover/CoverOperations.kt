/*
 * Declares the cover commands a page sends and the events covers send back, with no behaviour of
 * its own. Each command carries a params string and a callbackId. The generic insertCover,
 * updateCover and removeCover also take the methodName of the command, and sendSuccess or
 * sendFailure report an outcome under a callbackId and methodName.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * The cover commands of a page (insert, update, remove, animate) and the events covers send back.
 */
internal interface CoverOperations {
    fun animateCoverView(params: String?, callbackId: String?)

    fun insertScrollView(params: String?, callbackId: String?)

    fun updateScrollView(params: String?, callbackId: String?)

    fun removeScrollView(params: String?, callbackId: String?)

    fun insertTextView(params: String?, callbackId: String?)

    fun updateTextView(params: String?, callbackId: String?)

    fun removeTextView(params: String?, callbackId: String?)

    fun insertImageView(params: String?, callbackId: String?)

    fun updateImageView(params: String?, callbackId: String?)

    fun removeImageView(params: String?, callbackId: String?)

    /**
     * Unlike the other commands, insertCover also takes a constructor that is given a parent
     * FrameLayout and CoverParams. It returns Unit, so no cover is handed back here.
     */
    fun insertCover(
        params: String?,
        callbackId: String?,
        methodName: String,
        constructor: (FrameLayout, CoverParams) -> Unit
    )

    fun updateCover(params: String?, callbackId: String?, methodName: String)

    fun removeCover(params: String?, callbackId: String?, methodName: String)

    fun sendSuccess(callbackId: String?, methodName: String)

    fun sendFailure(callbackId: String?, methodName: String)

    fun dispatchTapEvent(cover: Cover<out BaseCover>, event: MotionEvent)

    fun dispatchScrollEvent(cover: Cover<out BaseCover>, event: MotionEvent)

    fun dispatchImageLoad(coverImage: HostCoverView, width: Int, height: Int)
}
