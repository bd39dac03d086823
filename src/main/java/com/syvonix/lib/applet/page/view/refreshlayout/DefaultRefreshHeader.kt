/*
 * A pull-to-refresh header that shows a ChrysanthemumView next to a status line, centred on a
 * white background, and implements RefreshHeader for FinRefreshLayout. The RefreshHeader callbacks
 * drive it. onScroll swaps the text between the pulling and will-refresh tips while the user
 * drags. onRefresh starts the ChrysanthemumView and shows the loading text. onComplete stops it,
 * and onReset and onPrepare put the pulling tip back. The isWillRefresh flag is the only state
 * kept between calls.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.modules.ext.sp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.ext.dp2px

class DefaultRefreshHeader constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    companion object {
        private const val TAG = "DefaultHeader"
    }

    val chrysanthemumView: ChrysanthemumView

    val textView: TextView

    /**
     * Records whether the will-refresh tip is showing, so onScroll calls setText only when percent
     * crosses 1 and not on every scroll event.
     */
    private var isWillRefresh = false

    init {
        setBackgroundColor(context.getColor(android.R.color.white))
        // An inner wrap-content frame with centre gravity keeps the icon and text together in the
        // middle of the header, whatever the header's width.
        val centerLayout = FrameLayout(context)
        addView(
            centerLayout,
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        (centerLayout.layoutParams as LayoutParams).gravity = Gravity.CENTER

        val layout = RelativeLayout(context)
        centerLayout.addView(
            layout,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // These vertical margins add to the header's measured height, which
                // getHeaderHeight and getMaxPullHeight read back.
                topMargin = dp2px(32)
                bottomMargin = dp2px(40)
            }
        )

        chrysanthemumView = ChrysanthemumView(context)
        // The id lets the text view's END_OF rule place the text after this view.
        chrysanthemumView.id = AppResources.id.refresh_header_chrysanthemum_view
        layout.addView(
            chrysanthemumView,
            RelativeLayout.LayoutParams(
                dp2px(20),
                dp2px(20)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        )

        textView = TextView(context)
        // sp already gives pixels, so COMPLEX_UNIT_PX stops the size from being scaled a second
        // time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(36).toFloat())
        textView.setText(AppResources.string.fin_applet_pull_down_pulling_tip)
        textView.setTextColor(context.getColor(AppResources.color.color_888888))
        layout.addView(
            textView,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                leftMargin = dp2px(7)
            }
        )
    }

    /**
     * This is the laid-out height, so it is 0 until the first layout pass.
     */
    override fun getHeaderHeight(): Int {
        return height
    }

    /**
     * The pull is capped at four header heights, so a 150 px header allows 600 px.
     */
    override fun getMaxPullHeight(): Int {
        return height * 4
    }

    override fun getStartOffset(): Long {
        return 0L
    }

    override fun getEndOffset(): Long {
        return 0L
    }

    override fun onRefresh(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onRefresh")
        chrysanthemumView.start()
        textView.setText(AppResources.string.fin_applet_loading)
    }

    /**
     * Neither onReset nor onPrepare clears isWillRefresh, so after a reset only a drag with
     * percent below 1 clears it.
     */
    override fun onReset(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onReset")
        textView.setText(AppResources.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onPrepare(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onPrepare")
        textView.setText(AppResources.string.fin_applet_pull_down_pulling_tip)
    }

    /**
     * This only stops the animation and ignores isSuccess; the loading text stays until onReset or
     * onPrepare sets the pulling tip.
     */
    override fun onComplete(refreshLayout: FinRefreshLayout, isSuccess: Boolean) {
        FLog.d(TAG, "onComplete")
        chrysanthemumView.stop()
    }

    override fun onScroll(
        refreshLayout: FinRefreshLayout,
        scrollOffset: Int,
        percent: Float,
        isDragging: Boolean
    ) {
        FLog.d(TAG, "onScroll $scrollOffset $percent $isDragging $isWillRefresh")
        // Movement that is not a drag, such as the layout settling, leaves the text as it is.
        if (!isDragging) {
            return
        }
        // Dragging from percent 0.8 to 1.05 shows the will-refresh tip once, dropping back to 0.9
        // restores the pulling tip, and repeated values on the same side change nothing.
        if (percent >= 1f && !isWillRefresh) {
            isWillRefresh = true
            textView.setText(AppResources.string.fin_applet_pull_down_will_refresh_tip)
        } else if (percent < 1f && isWillRefresh) {
            isWillRefresh = false
            textView.setText(AppResources.string.fin_applet_pull_down_pulling_tip)
        }
    }

}
