/*
 * Pairs a deduplication key with an HTTP request and an optional typed callback, which
 * RequestDeduplicator groups by key.
 */
package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.external.http.HttpRequest
import com.syvonix.lib.applet.interfaces.FinCallback

class FinRequest<T>(val key: String, val request: HttpRequest, val callback: FinCallback<T>?) {

    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
