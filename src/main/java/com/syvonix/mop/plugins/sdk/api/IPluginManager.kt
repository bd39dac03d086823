package com.syvonix.mop.plugins.sdk.api

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host

/** Gives the plugin APIs to register for a host. */
interface IPluginManager {
    fun getPlugins(host: Host): List<IApi>
}
