package com.syvonix.lib.applet.utils

object ReflectUtils {

    /**
     * Whether obj's class has a public method of that name, declared or inherited.
     */
    fun hasMethod(obj: Any?, name: String): Boolean =
        obj != null && obj.javaClass.methods.any { it.name == name }
}
