/*
 * Hosts a draggable vConsole toggle button and, once created, a full-size VConsoleWebView drawn
 * underneath it. A ViewDragHelper captures only the button and clamps its position against the
 * view edges and the latest size from setContentSize. After each move it rewrites the button's
 * layout params as bottom-anchored margins. Touches reach the helper through onInterceptTouchEvent
 * and onTouchEvent, and when the host is a component the parent is asked not to steal the gesture.
 * The button starts invisible and is revealed by an animated setContentSize pass unless the web
 * view is visible.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HostWebViewClient
import com.syvonix.lib.applet.utils.ViewParentUtils

@SuppressLint("ViewConstructor")
internal class VConsoleView(private val host: Host) : FrameLayout(host.activity) {
    val vConsoleBtn = TextView(context).apply {
        visibility = View.INVISIBLE
        setBackgroundResource(R.drawable.fin_applet_btn_console)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        setTextColor(Color.WHITE)
        text = "vConsole"
    }
    /**
     * Minimum bottom margin for the button; each repositioning path falls back to this value when
     * content height minus the horizontal margin is smaller.
     */
    internal var vConsoleBtnMarginBottom = dp2px(15)

    private val marginHorizontal = dp2px(10.5f)
    var vConsoleWebView: FinWebView? = null

    private var contentWidth = 0
    /**
     * Last size passed to setContentSize, in pixels; both stay 0 until it is called.
     */
    private var contentHeight = 0

    private val dragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Only the button can be dragged; touches on the web view are never captured.
            return child.equals(vConsoleBtn)
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            var newLeft: Int = left
            // Keeps left between -marginHorizontal and the right edge plus marginHorizontal, so
            // the button can overhang each side slightly; with width 1080, button width 318 and
            // margin 10, left is held in -10..772.
            var leftBound = (width - child.width) + marginHorizontal
            if (newLeft > leftBound) newLeft = leftBound
            if (-marginHorizontal < newLeft) {
                leftBound = newLeft
            } else {
                leftBound = -marginHorizontal
            }
            return leftBound
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            var newTop: Int = top
            // The upper limit for top leaves room below the button of at least the larger of
            // vConsoleBtnMarginBottom and contentHeight minus the margin; the result is then held
            // no lower than contentWidth minus the margin. For height 2000, button 144,
            // contentHeight 600, margin 30 and contentWidth 0, top is held in -30..1286.
            var rightBound = ((height - child.height) -
                    if (contentHeight - marginHorizontal < vConsoleBtnMarginBottom) vConsoleBtnMarginBottom else (contentHeight - marginHorizontal))
            if (rightBound < newTop) newTop = rightBound
            rightBound = contentWidth + -marginHorizontal
            if (rightBound < newTop) {
                rightBound = newTop
            }
            return rightBound
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            // A positive range makes the helper treat the button as draggable along this axis once
            // touch slop is passed.
            return 1
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return 1
        }

        override fun onViewPositionChanged(
            changedView: View?,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            // Converts the dragged position into a left margin and a bottom margin under bottom
            // gravity, so the next layout pass keeps the button where it was dropped; with a view
            // height of 2000 and a button bottom of 1500, the bottom margin becomes 500.
            if (changedView == vConsoleBtn) {
                (vConsoleBtn.layoutParams as LayoutParams).apply {
                    gravity = Gravity.BOTTOM
                    leftMargin = vConsoleBtn.left
                    bottomMargin = this@VConsoleView.height - vConsoleBtn.bottom
                }
            }
        }
    })

    init {
        addView(
            vConsoleBtn, LayoutParams(dp2px(106), dp2px(48)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = vConsoleBtnMarginBottom
            }
        )
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When this view is embedded as a component, an enclosing parent is stopped from taking
        // over the gesture at its start.
        if (host.isComponent && ev?.action == MotionEvent.ACTION_DOWN) {
            ViewParentUtils.findParent(this)?.requestDisallowInterceptTouchEvent(true)
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        dragHelper.processTouchEvent(event)
        return false
    }

    fun createVConsoleWebView(): FinWebView {
        vConsoleWebView = VConsoleWebView(
            context,
            host.finAppConfig,
            host.finAppInfo
        ).apply {
            visibility = View.GONE
            webView.setBackgroundColor(Color.TRANSPARENT)
            setWebViewClient(HostWebViewClient(host, null))
        }
        // Index 0 places the web view beneath the button in drawing order, so the button stays on
        // top.
        addView(
            vConsoleWebView, 0, LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return vConsoleWebView!!
    }

    fun updateVConsoleBtnPosition() {
        (vConsoleBtn.layoutParams as LayoutParams).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            // Resets the button to bottom-end and discards any dragged left margin; with
            // contentHeight 600 and margin 30 the bottom margin is 570, and with contentHeight 40
            // it drops to the vConsoleBtnMarginBottom floor. Reassigning layoutParams requests a
            // new layout.
            bottomMargin =
                if ((contentHeight - marginHorizontal) < vConsoleBtnMarginBottom) vConsoleBtnMarginBottom else (contentHeight - marginHorizontal)
            vConsoleBtn.layoutParams = this
        }
    }

    fun setContentSize(width: Int, height: Int, animate: Boolean) {
        contentWidth = width
        contentHeight = height
        // Only an animated update repositions or reveals the button; otherwise the size is just
        // stored for later clamping.
        if (animate) {
            post {
                val parentHeight = this.height
                // Before the first layout the view height is 0, and the adjustment is skipped.
                if (parentHeight == 0) {
                    return@post
                }
                val lp = (vConsoleBtn.layoutParams as LayoutParams)
                // Here width is the content width passed in, not the view width; with parentHeight
                // 2000, width 600, button height 144 and margin 30, this is 1286.
                val vConsoleBtnMaxTop =
                    parentHeight - width - vConsoleBtn.height + marginHorizontal
                // limit the button's bottom margin to the available height
                if (lp.bottomMargin > vConsoleBtnMaxTop) {
                    lp.bottomMargin = if (vConsoleBtnMaxTop < vConsoleBtnMarginBottom) {
                        vConsoleBtnMarginBottom
                    } else {
                        vConsoleBtnMaxTop
                    }
                    vConsoleBtn.layoutParams = lp
                }

                // Inside this lambda, height is the setContentSize parameter, which shadows the
                // view's own height; past that point the margin is reset to the same content-based
                // value that updateVConsoleBtnPosition uses.
                if (vConsoleBtn.bottom > vConsoleBtnMaxTop - height) {
                    lp.bottomMargin =
                        ((contentHeight - marginHorizontal).takeIf { it >= vConsoleBtnMarginBottom }
                            ?: vConsoleBtnMarginBottom)
                    vConsoleBtn.layoutParams = lp
                }
                // The button is revealed only while the console web view is not showing.
                if (vConsoleWebView?.visibility != View.VISIBLE) {
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    internal class VConsoleWebView(context: Context, finAppConfig: FinAppConfig, appInfo: FinAppInfo?) :
        FinWebView(context, finAppConfig, false, appInfo) {
        override fun tag(): String {
            return "VConsoleWebView"
        }
    }
}
