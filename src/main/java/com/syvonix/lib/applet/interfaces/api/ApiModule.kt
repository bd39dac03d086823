package com.syvonix.lib.applet.interfaces.api

/**
 * A group of APIs served by name through supportedActions. onCreate runs when the module is
 * registered with the API manager; the others follow the host.
 */
interface ApiModule {
    val supportedActions: Map<String, ApiEntry>

    fun onCreate() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onDestroy() {
    }
}
