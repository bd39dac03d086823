/*
 * Adapts a lambda to OnDrawActionFactory and stamps each created DrawStep with the method name it
 * was requested under, so the block itself need not set it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

import org.json.JSONArray

class DrawStepFactory(private val block: (method: String, data: JSONArray) -> DrawStep) : OnDrawActionFactory {
    override fun create(method: String, data: JSONArray): DrawStep {
        return block(method, data).also {
            it.name = method
        }
    }

}
