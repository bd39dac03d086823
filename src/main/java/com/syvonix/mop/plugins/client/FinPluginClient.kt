/*
 * One shared plugin manager, built as a PluginManagerImpl on first access.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.registry.PluginManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager

object FinPluginClient {
    val pluginManager: IPluginManager by lazy { PluginManagerImpl() }
}
