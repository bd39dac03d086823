package com.syvonix.lib.applet.sdk.api

/** Outcome a host network delegate reports back. */
enum class DelegateResult {
    SUCCESS,
    FAILURE
}
