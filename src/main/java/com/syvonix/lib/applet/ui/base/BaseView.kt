package com.syvonix.lib.applet.ui.base

import android.content.Context
import android.widget.RelativeLayout

/**
 * The base of the applet's page views: a RelativeLayout filling its parent.
 */
open class BaseView(context: Context) : RelativeLayout(context) {
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
