/*
 * A FrameLayout whose setLayoutTransition override passes the transition, null included, through a
 * private helper straight to FrameLayout's own implementation.
 */
package com.syvonix.lib.applet.pageview

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CompatFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        super.setLayoutTransition(transition)
    }

    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }
}
