/*
 * Remembers the orientation at construction and, on each configuration change, calls the listener
 * only when the orientation differs from the one last seen.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that tells its listener when the screen orientation changes.
 */
class OrientationListenLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OrientationChangedListener? = null
    private var orientation = resources.configuration.orientation

    fun setOnOrientationChangedListener(listener: OrientationChangedListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other configuration changes, such as a locale or night-mode switch, pass without a call.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }
}
