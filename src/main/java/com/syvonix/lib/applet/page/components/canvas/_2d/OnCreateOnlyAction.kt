/*
 * Adapts a lambda to an OnDrawActionAdapter that runs it on the paint in onCreate and leaves the
 * other callbacks to the adapter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

class OnCreateOnlyAction(private val onCreateBlock: (MyPaint) -> Unit) : OnDrawActionAdapter() {
    override fun onCreate(paint: MyPaint) {
        onCreateBlock(paint)
    }
}
