package com.syvonix.lib.applet.rest.model

/** Envelope of every store API answer: errcode is empty or "OK" on success. */
data class ApiResponse<T>(val data: T?, val errcode: String?, val errMsg: String?) {
    fun isOk(): Boolean = errcode.isNullOrEmpty() || errcode == "OK"
}
