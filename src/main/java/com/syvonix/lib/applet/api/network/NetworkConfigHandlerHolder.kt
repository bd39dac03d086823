/*
 * Keeps one IAppletNetWorkConfigHandler for the process, created by reflection from a class name.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

object NetworkConfigHandlerHolder {

    private var handler: IAppletNetWorkConfigHandler? = null

    /**
     * Once a handler is stored, className is ignored. A null or empty name, or a class that cannot
     * be loaded, instantiated or cast, leaves handler null, so a later call tries again.
     */
    fun loadHandler(className: String?): IAppletNetWorkConfigHandler? {
        return handler ?: try {
            className?.takeIf { it.isNotEmpty() }?.let { clazz ->
                Class.forName(clazz).newInstance() as IAppletNetWorkConfigHandler
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }.also {
            handler = it
        }
    }

}
