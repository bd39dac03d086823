/*
 * Base for the tag tech wrappers that keeps a connected flag in step with the results of connect
 * and close. It wraps the caller's callback so the flag is set before the caller is told.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback

/**
 * connected changes only through the callbacks of connect and close; isConnected is final, so
 * subclasses cannot report otherwise.
 */
internal abstract class BaseTechWrapper<T : TagTechnology> : NfcTech<T> {

    private var connected = false

    final override fun isConnected(): Boolean {
        return connected
    }

    /**
     * Delegates to NfcTech's default connect. A failed connect clears the flag even if an earlier
     * connect had set it.
     */
    override fun connect(callback: Callback<Unit>) {
        // Records the connection state before forwarding the result
        super.connect(object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                this@BaseTechWrapper.connected = true
                callback.onSuccess(t)
            }

            override fun onFail(error: NfcErrorCode, message: String?) {
                this@BaseTechWrapper.connected = false
                callback.onFail(error, message)
            }
        })
    }

    /**
     * Only a successful close clears the flag. On failure the flag keeps its previous value and
     * the error is passed on unchanged.
     */
    override fun close(callback: Callback<Unit>) {
        super.close(object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                this@BaseTechWrapper.connected = false
                callback.onSuccess(t)
            }

            override fun onFail(error: NfcErrorCode, message: String?) {
                callback.onFail(error, message)
            }
        })
    }
}
