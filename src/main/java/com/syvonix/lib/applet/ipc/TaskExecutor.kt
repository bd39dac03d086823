package com.syvonix.lib.applet.ipc

/**
 * Calls that an applet makes into the main process answer through this callback.
 */
object TaskExecutor {

    interface Callback {
        fun onSuccess(result: String)
        fun onFailure(statusCode: Int, text: String?)
        fun onCancel()
    }
}
