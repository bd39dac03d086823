package com.syvonix.lib.applet.sdk.api

/** The applet file roots a finfile:// path can point to. */
enum class FinFilePathType {
    USR,
    TMP,
    STORE
}
