package com.syvonix.lib.applet.interfaces.handler

import com.google.gson.Gson
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiEntry

/**
 * An entry given its params read by Gson into T.
 */
abstract class ShowKeyboardCallback<T>(private val type: Class<T>) : ApiEntry() {
    override fun handle(event: String, params: String, callback: ICallback) =
        handle(event, Gson().fromJson(params, type), callback)

    abstract fun handle(event: String, data: T, callback: ICallback)
}
