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
}
