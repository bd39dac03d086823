/*
 * Detects the soft keyboard by comparing two invisible 1-pixel-wide, full-height popups anchored
 * at the bottom of the activity's decor view. The keyboard resizes the input popup but not the
 * ruler popup. Whenever the input popup lays out again, the ruler is shown again, and after its
 * own layout the difference between the two bottoms becomes the state passed to update. show
 * starts this cycle and dismiss or dismissAll ends it.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.syvonix.lib.applet.modules.ext.justAs

/**
 * 用一把尺子测量窗口变化
 */
internal class RulerOrientationProvider(activity: Activity) : OrientationProvider(activity) {

    /**
     * Default builders matching the inline popups below, plus onContentChanged, a no-op hook that
     * receives the ruler's view and both measured bottoms after each measurement.
     */
    class RulerCallback {
        fun createRulerPopup(activity: Activity): PopupWindow {
            val contentView = View(activity)
            val popupWindow = PopupWindow(activity).apply {
                setContentView(contentView)
                setBackgroundDrawable(null)
                width = 1
                height = WindowManager.LayoutParams.MATCH_PARENT
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
            return popupWindow
        }

        fun createInputPopup(activity: Activity): PopupWindow {
            val contentView = View(activity)
            val popupWindow = PopupWindow(activity).apply {
                setContentView(contentView)
                setBackgroundDrawable(null)
                width = 1
                height = WindowManager.LayoutParams.MATCH_PARENT
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
            return popupWindow
        }

        fun onContentChanged(contentView: View, windowRectBottom: Int, contentRectBottom: Int) {

        }

    }

    var rulerCallback: RulerCallback? = null

    /**
     * INPUT_METHOD_NOT_NEEDED keeps the keyboard from resizing this popup, so its bottom stays at
     * the full window height. Being untouchable and unfocusable, it takes no input from the page.
     */
    private val rulerPopup: PopupWindow =
        rulerCallback?.createRulerPopup(activity) ?: {
            val contentView = View(activity)
            val popupWindow = PopupWindow(activity).apply {
                setContentView(contentView)
                setBackgroundDrawable(null)
                width = 1
                height = WindowManager.LayoutParams.MATCH_PARENT
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
            popupWindow
        }()

    /**
     * INPUT_METHOD_NEEDED with SOFT_INPUT_ADJUST_RESIZE makes this popup shrink while the keyboard
     * is open, so its bottom moves up with the keyboard.
     */
    private val inputPopup: PopupWindow =
        rulerCallback?.createInputPopup(activity) ?: {
            val contentView = View(activity)
            val popupWindow = PopupWindow(activity).apply {
                setContentView(contentView)
                setBackgroundDrawable(null)
                width = 1
                height = WindowManager.LayoutParams.MATCH_PARENT
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
            popupWindow
        }()
    private val layoutListener: PopupLayoutListener = PopupLayoutListener(activity)

    /**
     * Both popups anchor to this decor view, reached through the context of the ruler's content
     * view, which is treated as the Activity.
     */
    private fun getDecorView(): View {
        return rulerPopup.contentView.context.justAs<Activity>().window.decorView
    }

    fun show() {
        // Only the input popup is shown here; layoutListener shows the ruler later, once the input
        // popup has laid out.
        inputPopup.showAtLocation(getDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
        inputPopup.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun dismiss() {
        dismissAll()
    }

    fun dismissAll() {
        // The ruler is dismissed only if it is showing. The input popup is always dismissed and
        // loses its layout listener, so it stops triggering measurements.
        if (rulerPopup.isShowing)
            rulerPopup.dismiss()
        inputPopup.dismiss()
        inputPopup.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    inner class PopupLayoutListener(private val activity: Activity) : View.OnLayoutChangeListener {
        private val contentRect: Rect = Rect()
        private val windowRect: Rect = Rect()

        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {


            if (view != null) {
                // Each layout of the input popup dismisses and re-shows the ruler, so that a fresh
                // ruler layout can be measured against the new input bounds.
                if (rulerPopup.isShowing)
                    rulerPopup.dismiss()

                // The ruler is re-shown only while the activity is neither finishing nor destroyed
                // and its decor view is attached to a window. Otherwise this pass measures
                // nothing.
                if (!activity.isFinishing
                        && !activity.isDestroyed
                        && getDecorView().isAttachedToWindow
                ) {
                    rulerPopup.showAtLocation(getDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
                    rulerPopup.contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            view?.let {
                                // This listener removes itself on the first layout, so each
                                // re-show produces one measurement.
                                rulerPopup.contentView.removeOnLayoutChangeListener(this)
                                rulerPopup.contentView.getGlobalVisibleRect(contentRect)
                                inputPopup.contentView.getGlobalVisibleRect(windowRect)

                                // The ruler bottom minus the input bottom. For example, 2400 and
                                // 1600 give 800 and keyboardShown true, while equal bottoms give 0
                                // and false.
                                val state = contentRect.bottom - windowRect.bottom
                                update(state, activity.resources.configuration.orientation, state > 0)
                                rulerCallback?.onContentChanged(it, windowRect.bottom, contentRect.bottom)
                            }
                        }
                    })
                }
            }
        }
    }

    companion object {
    }

}
