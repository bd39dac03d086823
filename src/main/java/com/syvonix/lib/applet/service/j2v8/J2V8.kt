package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import com.eclipsesource.v8.V8

/**
 * Whether the service runs on the V8 engine: the applet's packages ask for it and the engine's
 * classes load.
 */
object J2V8 {

    fun isAvailable(context: Context, engineOption: String?): Boolean {
        if (engineOption != "v8") return false
        return try {
            V8::class.java
            true
        } catch (error: Throwable) {
            false
        }
    }
}
