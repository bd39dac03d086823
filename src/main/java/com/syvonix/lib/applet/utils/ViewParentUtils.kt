package com.syvonix.lib.applet.utils

import android.view.View
import android.view.ViewParent

object ViewParentUtils {

    /**
     * The view's parent; a touch-intercept request made on it travels on up the chain.
     */
    fun findParent(view: View?): ViewParent? = view?.parent
}
