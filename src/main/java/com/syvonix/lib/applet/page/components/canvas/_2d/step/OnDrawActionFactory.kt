package com.syvonix.lib.applet.page.components.canvas._2d.step

import org.json.JSONArray

/**
 * Turns one action (method name and its JSON arguments) into a step; null when it can't.
 */
interface OnDrawActionFactory {
    fun create(method: String, data: JSONArray): DrawStep?
}
