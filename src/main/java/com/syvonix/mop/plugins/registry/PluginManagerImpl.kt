/*
 * Gives the host its location, audio-record and record-manager plugins, each built with the given
 * Host.
 */
package com.syvonix.mop.plugins.registry

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.sdk.api.IPluginManager

class PluginManagerImpl : IPluginManager {

    companion object {
        private const val TAG = "PluginManagerImpl"
    }

    /**
     * Builds a fresh list and new plugin instances on every call, in a fixed order.
     */
    override fun getPlugins(host: Host): List<IApi> {
        FLog.d(TAG, "getPlugins")
        val plugins = ArrayList<IApi>()

        plugins.add(LocationPlugin(host))
        plugins.add(AudioRecordPlugin(host))
        plugins.add(RecordManagerPlugin(host))

        return plugins
    }
}
