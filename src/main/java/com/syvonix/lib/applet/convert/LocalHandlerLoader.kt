/*
 * Creates an ILocalInterfaceAppletHandler by reflection from a class name and caches it for the
 * whole process, so later calls return that instance whatever name they pass.
 */
package com.syvonix.lib.applet.convert

import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler

object LocalHandlerLoader {

    private var cachedHandler: ILocalInterfaceAppletHandler? = null

    fun loadHandler(className: String): ILocalInterfaceAppletHandler? {
        cachedHandler?.let {
            return it
        }

        return try {
            (Class.forName(className).newInstance() as ILocalInterfaceAppletHandler)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }.also {
            // A failed load stores null, so the next call tries again.
            cachedHandler = it
        }
    }
}
