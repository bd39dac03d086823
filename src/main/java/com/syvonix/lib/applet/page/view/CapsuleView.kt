/*
 * Builds the capsule's views in code and lets its owner wire the clicks, visibility and enabled
 * state of its two buttons. The init block creates the rounded container, then both buttons, then
 * places the container at the frame's right end, so every setter below acts on views that exist
 * from construction. Visibility and enabled state are independent: one removes buttons from
 * layout, the other dims and disables them in place.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The capsule at the top right of an applet: a "more" button (the menu) and a close button in a
 * rounded frame (buttonContainer, whose bounds the JS reads as the menu button's rect).
 */
class CapsuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val buttonContainer: LinearLayout

    private val moreButton: TextView
    private val closeButton: TextView

    init {
        val density = resources.displayMetrics.density
        buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                // Sizes are in dp, scaled by density: a radius of 16 becomes 16 px at density 1
                // and 48 px at density 3.
                cornerRadius = 16 * density
                setColor(Color.parseColor("#99ffffff"))
                // The stroke width is the density truncated to whole pixels but never below 1, so
                // a density of 0.75 still draws a one-pixel border.
                setStroke(density.toInt().coerceAtLeast(1), Color.parseColor("#1a000000"))
            }
        }
        moreButton = button("\u2022\u2022\u2022")
        closeButton = button("\u2715")
        // Each button gets a fixed 43 by 32 dp slot; at density 2 that is 86 by 64 px, so the
        // container is 172 px wide when both show.
        buttonContainer.addView(moreButton, LinearLayout.LayoutParams((43 * density).toInt(), (32 * density).toInt()))
        buttonContainer.addView(closeButton, LinearLayout.LayoutParams((43 * density).toInt(), (32 * density).toInt()))
        addView(buttonContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = (7 * density).toInt()
        })
    }

    private fun button(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener?) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: View.OnClickListener?) {
        closeButton.setOnClickListener(listener)
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
        // The container hides only when both buttons are hidden, so its rounded background never
        // shows empty.
        buttonContainer.visibility = if (moreVisible || closeVisible) View.VISIBLE else View.GONE
    }

    /**
     * While the applet cannot run (a launch failure) only the enabled buttons react.
     */
    fun updateButtons(moreEnabled: Boolean, closeEnabled: Boolean) {
        moreButton.isEnabled = moreEnabled
        // Unlike setButtonsVisible, a disabled button keeps its place and is drawn at 30% opacity.
        moreButton.alpha = if (moreEnabled) 1f else 0.3f
        closeButton.isEnabled = closeEnabled
        closeButton.alpha = if (closeEnabled) 1f else 0.3f
    }
}
