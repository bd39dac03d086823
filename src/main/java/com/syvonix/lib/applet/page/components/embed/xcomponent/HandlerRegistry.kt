/*
 * Keeps XComponent handlers keyed by id, creates them by reflection from a class name, and
 * destroys each handler's view as it is removed, singly or all at once.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

class HandlerRegistry {
    private val handlers = mutableMapOf<String, AppletXComponentHandler>()

    fun createHandler(handlerClassName: String?): AppletXComponentHandler? {
        try {
            handlerClassName?.let {
                // A null name, an unknown class or a class that is not a handler all end in null
                // after the stack trace is printed.
                return Class.forName(it).newInstance() as AppletXComponentHandler
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getHandler(key: String): AppletXComponentHandler? {
        return handlers[key]
    }

    fun removeHandler(key: String) {
        handlers.remove(key)?.run {
            destroyXComponent(xParams, host.activity, xComponentView)
        }
    }

    fun putHandler(key: String, handler: AppletXComponentHandler) {
        handlers[key] = handler
    }

    fun clearAll() {
        val keys = handlers.keys
        // Keys are copied first because removeHandler mutates the map while it is being walked.
        keys.toList().forEach {
            removeHandler(it)
        }
        handlers.clear()
    }
}
