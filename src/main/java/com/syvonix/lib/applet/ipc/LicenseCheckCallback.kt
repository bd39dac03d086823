package com.syvonix.lib.applet.ipc

/**
 * Receives a result as JSON text from the main process.
 */
interface LicenseCheckCallback {

    fun onSuccess(data: String?)

    /** A callback that also hears failure and cancellation. */
    interface Listener : LicenseCheckCallback {
        fun onFail(code: Int, data: String?)
        fun onCancel()
    }
}
