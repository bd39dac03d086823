/*
 * Moves the content by its translationY and keeps the header one header height above it, so both
 * slide together. Touch handling takes over a downward drag only when the content and its direct
 * children cannot scroll up, then follows half the finger's distance; on release it either settles
 * at the header height and refreshes or animates back to zero. startRefresh and stopRefresh drive
 * the same animation from code, and the refreshing flag blocks new drags until the stop animation
 * ends.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Pull-down refresh: while its content is scrolled to the top, dragging down moves the content
 * down and reveals the header; letting go past the header's height starts a refresh.
 */
class FinRefreshLayout(context: Context) : FrameLayout(context) {

    var header: RefreshHeader? = null
        set(value) {
            (field as? View)?.let { removeView(it) }
            field = value
            (value as? View)?.let { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        }

    var onRefreshListener: (() -> Unit)? = null

    private var content: View? = null
    private var refreshing = false
    private var dragging = false
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setContentView(view: View) {
        content?.let { removeView(it) }
        content = view
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun isRefreshing(): Boolean = refreshing

    fun startRefresh(notify: Boolean) {
        val header = header ?: return
        refreshing = true
        header.onPrepare(this)
        // The header's refresh callback and the listener run only once the content has settled at
        // the header height.
        animateOffset(header.getHeaderHeight().toFloat()) {
            header.onRefresh(this)
            if (notify) {
                onRefreshListener?.invoke()
            }
        }
    }

    fun stopRefresh() {
        val header = header ?: return
        header.onComplete(this, true)
        animateOffset(0f) {
            // refreshing stays true until the slide back ends, so no drag can start during it.
            refreshing = false
            header.onReset(this)
        }
    }

    private fun offset(): Float = content?.translationY ?: 0f

    private fun setOffset(offset: Float, isDragging: Boolean) {
        content?.translationY = offset
        (header as? View)?.translationY = offset - ((header as? View)?.height ?: 0)
        val height = header?.getHeaderHeight() ?: 0
        // Percent is the pull over the header height: 30 px on a 60 px header gives 0.5, and a
        // zero height gives 0 instead of dividing by zero.
        header?.onScroll(this, offset.toInt(), if (height > 0) offset / height else 0f, isDragging)
    }

    private fun animateOffset(target: Float, end: () -> Unit) {
        ValueAnimator.ofFloat(offset(), target).apply {
            duration = 200
            addUpdateListener { setOffset(it.animatedValue as Float, false) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    end()
                }
            })
        }.start()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        (header as? View)?.translationY = offset() - ((header as? View)?.height ?: 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || refreshing || header == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // The drag starts only past the touch slop and while neither the content nor any
                // direct child can scroll up, so an inner list keeps its own scrolling.
                if (ev.y - downY > touchSlop && content?.canScrollVertically(-1) == false && !innerCanScrollUp()) {
                    dragging = true
                    header?.onPrepare(this)
                }
            }
        }
        // Returning true takes the gesture from the children; its later events arrive in
        // onTouchEvent.
        return dragging
    }

    private fun innerCanScrollUp(): Boolean {
        val group = content as? android.view.ViewGroup ?: return false
        for (i in 0 until group.childCount) {
            if (group.getChildAt(i).canScrollVertically(-1)) return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(event)
        val header = header ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The content moves half the finger's distance, capped by the header's max pull: a
                // 200 px drag gives 100 px, or 80 px under an 80 px cap.
                val pulled = ((event.y - downY) / 2f).coerceIn(0f, header.getMaxPullHeight().toFloat())
                setOffset(pulled, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // A zero header height never starts a refresh, since every release would reach it.
                if (offset() >= header.getHeaderHeight() && header.getHeaderHeight() > 0) {
                    startRefresh(true)
                } else {
                    animateOffset(0f) { header.onReset(this) }
                }
            }
        }
        return true
    }
}
