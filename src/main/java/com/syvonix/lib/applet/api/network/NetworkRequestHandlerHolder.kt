/*
 * Keeps one IAppletNetWorkRequestHandler for the process, created by reflection from a class name.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

object NetworkRequestHandlerHolder {

    private var handler: IAppletNetWorkRequestHandler? = null

    /**
     * Once a handler is stored, className is ignored. A null or empty name, or a class that cannot
     * be loaded, instantiated or cast, leaves handler null, so a later call tries again.
     */
    fun loadHandler(className: String?): IAppletNetWorkRequestHandler? {
        return handler ?: try {
            className?.takeIf { it.isNotEmpty() }?.let { clazz ->
                Class.forName(clazz).newInstance() as IAppletNetWorkRequestHandler
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }.also {
            handler = it
        }
    }

}
