/*
 * Creates a new, insertion-ordered LinkedHashMap each time it is invoked.
 */
package com.syvonix.lib.applet.modules.ext

internal object CookieJarMapFactory : () -> MutableMap<String, Any> {
    override fun invoke(): MutableMap<String, Any> {
        return LinkedHashMap<String, Any>()
    }
}
