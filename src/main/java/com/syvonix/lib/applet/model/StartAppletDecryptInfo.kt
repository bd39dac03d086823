package com.syvonix.lib.applet.model

/**
 * The start info carried (encrypted) by an applet QR code: which store, applet and version type
 * to start, and the code's signature.
 */
data class StartAppletDecryptInfo(
    val type: String? = null,
    val apiServer: String? = null,
    val appId: String? = null,
    val codeId: String? = null,
    val sequence: Int? = null,
    val mopQrCodeSign: String? = null,
    val isFromManager: Boolean = false
)
