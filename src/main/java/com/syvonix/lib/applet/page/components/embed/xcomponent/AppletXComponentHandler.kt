/*
 * Base class for native views embedded in an applet page: a subclass builds the view in
 * `createXComponent` and may override the update, destroy and event hooks, whose defaults only log
 * or detach the view. `host`, `xParams` and `xComponentView` are lateinit and set internally, so
 * they must be assigned before `sendEventToXComponent` or `updateXComponentViewLayout` runs, or
 * access throws. Outgoing events travel as JSON through the host's service bridge.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.dp2px

@Keep
abstract class AppletXComponentHandler {
    companion object {
        private const val TAG = "AppletXComponentHandler"
    }

    internal lateinit var host: Host

    lateinit var xParams: XComponentParams
        internal set

    lateinit var xComponentView: View
        internal set

    abstract fun createXComponent(xParams: XComponentParams, activity: Activity): View

    open fun updateXComponent(xParams: XComponentParams, activity: Activity, xComponent: View) {
        FLog.d(TAG, "updateXComponent: xParams = $xParams")
    }

    /**
     * Detaches the view only when its parent is a ViewGroup; a view with no parent is left
     * untouched.
     */
    open fun destroyXComponent(xParams: XComponentParams, activity: Activity, xComponent: View) {
        (xComponent.parent as? ViewGroup)?.removeView(xComponent)
    }

    open fun receiveXComponentEvent(eventName: String, data: JSONObject, id: String, callback: (Any?) -> Unit) {
        FLog.d(TAG, "receiveXComponentEvent: eventName = $eventName, data = $data, id = $id")
    }

    /**
     * Packs the event name, params and id into one JSON object and posts it under
     * "onXComponentEvent".
     */
    fun sendEventToXComponent(eventName: String, params: JSONObject, id: String) {
        FLog.d(TAG, "sendEventToXComponent: eventName = $eventName, params = $params, id = $id")
        val json = JSONObject()
        json.put("eventName", eventName)
        json.put("params", params)
        json.put("id", id)
        host.sendToServiceJSBridge("onXComponentEvent", json.toString())
    }

    /**
     * Compares the new sizes with the current `xParams` and converts only changed ones from dp to
     * px. It does not replace `xParams`, so later calls keep comparing against the old values
     * unless the caller stores the new ones.
     */
    internal fun updateXComponentViewLayout(newXParams: XComponentParams) {
        val layoutParams = xComponentView.layoutParams
        var changed = false
        if (xParams.style.width != newXParams.style.width) {
            layoutParams.width = xComponentView.dp2px(newXParams.style.width)
            changed = true
        }
        if (xParams.style.height != newXParams.style.height) {
            layoutParams.height = xComponentView.dp2px(newXParams.style.height)
            changed = true
        }
        if (changed) {
            FLog.d(TAG, "updateXComponentViewLayout: newXParams = $newXParams")
            // Assigning the params back makes the view request a new layout, which mutating the
            // object alone does not do.
            xComponentView.layoutParams = layoutParams
        }
    }
}
