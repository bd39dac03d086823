package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.IApi

/**
 * Holds the extension APIs a host registers by name, and the per-applet white lists of the
 * local applets that may call them.
 */
class ExtensionApiManager {

    val registeredApis: MutableMap<String, IApi> = LinkedHashMap()

    private val localAppletApiWhiteLists: MutableMap<String, List<String>?> = HashMap()

    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?) {
        localAppletApiWhiteLists[appId] = apiWhiteList
    }

    /** Whether api, registered here under name, is off the white list of the local applet appId (no list: no limit). */
    fun isRefused(appId: String, name: String, api: IApi?): Boolean =
        api != null && registeredApis[name] === api && localAppletApiWhiteLists[appId]?.contains(name) == false
}
