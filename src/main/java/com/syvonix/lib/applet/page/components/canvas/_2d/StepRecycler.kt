package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

/**
 * Empties the given list and calls onRecycle exactly once per step it held.
 */
object StepRecycler : (MutableList<DrawStep>) -> Unit {
    override fun invoke(steps: MutableList<DrawStep>) {
        // Recycle from a copy so the original list is already empty while steps are recycled
        ArrayList(steps).also { steps.clear() }.forEach(DrawStep::onRecycle)
    }
}
