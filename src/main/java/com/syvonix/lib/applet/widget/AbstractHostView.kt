package com.syvonix.lib.applet.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A layer over the page that hosts native views (canvas, map, camera, live players...).
 */
open class AbstractHostView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
