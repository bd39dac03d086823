package com.syvonix.lib.applet.sdk.model

// Small models of the host-facing SDK calls (search, QR parsing, performance).

/** What a WeChat applet QR code points to. */
data class ParsedAppletInfo(val appId: String?, val codeId: String?, val type: String?, val path: String?)

data class SearchAppletRequest(val apiServer: String, val text: String)

data class SearchAppletResponse(val total: Int, val list: List<SearchAppletInfo>?)

data class SearchAppletInfo(val appId: String?, val name: String?, val logo: String?, val description: String?)

/** The still encrypted start info read from an applet QR code. */
data class StartAppletDecryptRequest(val info: String)

/** One performance entry of an applet (navigation, script, render...); times in ms. */
data class Performance(
    val entryType: String,
    val name: String,
    var duration: Long = 0,
    var startTime: Long? = null,
    val lazyLoadTime: Double? = null,
    val isInnerEntry: Boolean = false,
    val tag: String? = null,
    var referrerPageId: String? = null,
    var referrerPath: String? = null
)
