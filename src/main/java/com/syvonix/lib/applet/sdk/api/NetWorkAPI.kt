package com.syvonix.lib.applet.sdk.api

/** The applet network APIs whose HTTP client can be configured. */
enum class NetWorkAPI {
    Request,
    DownloadFile
}
