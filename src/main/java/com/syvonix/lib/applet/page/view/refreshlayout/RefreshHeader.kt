package com.syvonix.lib.applet.page.view.refreshlayout

/**
 * The header a FinRefreshLayout pulls down above its content, told of each refresh phase.
 */
interface RefreshHeader {
    fun getHeaderHeight(): Int

    fun getMaxPullHeight(): Int

    fun getStartOffset(): Long

    fun getEndOffset(): Long

    fun onRefresh(refreshLayout: FinRefreshLayout)

    fun onReset(refreshLayout: FinRefreshLayout)

    fun onPrepare(refreshLayout: FinRefreshLayout)

    fun onComplete(refreshLayout: FinRefreshLayout, isSuccess: Boolean)

    fun onScroll(refreshLayout: FinRefreshLayout, scrollOffset: Int, percent: Float, isDragging: Boolean)
}
