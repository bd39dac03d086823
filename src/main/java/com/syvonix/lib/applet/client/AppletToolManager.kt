package com.syvonix.lib.applet.client

import org.json.JSONObject

/**
 * Hands the applets' internal lifecycle events (page_show ..., with startType) on to the tool the
 * host attaches; without one they are dropped.
 */
class AppletToolManager {

    fun interface InternalEventListener {
        fun onInternalEvent(appId: String?, eventId: String, param: JSONObject, finAppInfo: FinAppInfo)
    }

    var internalEventListener: InternalEventListener? = null

    fun reportInternalEvent(appId: String?, eventId: String, param: JSONObject, finAppInfo: FinAppInfo) {
        internalEventListener?.onInternalEvent(appId, eventId, param, finAppInfo)
    }
}
