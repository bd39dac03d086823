package com.syvonix.lib.applet.widget.embedded.core.helper

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.widget.AbstractHostView

/**
 * Hole rendering: native component layers drawn beneath a transparent page web view.
 */
object EmbeddedViewHelper {

    /**
     * The applet's own setting, when it has one, wins over the SDK config.
     */
    fun isHoleRenderEnabled(configEnabled: Boolean, appEnabled: Boolean?): Boolean = appEnabled ?: configEnabled

    /**
     * The native component layers are the views that go beneath the web view.
     */
    fun isHoleView(view: View): Boolean = view is AbstractHostView

    /**
     * Every descendant of the given type, depth first.
     */
    fun <T> findChildrenOfType(parent: ViewGroup, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (type.isInstance(child)) {
                found.add(type.cast(child)!!)
            }
            if (child is ViewGroup) {
                found.addAll(findChildrenOfType(child, type))
            }
        }
        return found
    }

    fun getGlobalRect(view: View): Rect = Rect().also { view.getGlobalVisibleRect(it) }
}
