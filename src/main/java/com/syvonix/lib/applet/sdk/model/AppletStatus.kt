package com.syvonix.lib.applet.sdk.model

/** Listing state of an applet bound to the host; the server sends the ordinal. */
enum class AppletStatus {
    ALL,
    LISTED,
    DELISTED
}
