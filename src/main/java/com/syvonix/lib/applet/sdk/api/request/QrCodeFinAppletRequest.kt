package com.syvonix.lib.applet.sdk.api.request

/**
 * Starts the applet named by a scanned QR code. The code is decrypted against the configured
 * stores, then started as a DecryptFinAppletRequest with these options.
 */
class QrCodeFinAppletRequest(val qrCode: String) : IFinAppletRequest() {

    override val type: Type get() = Type.QRCODE

    var themeStyle: Int? = null
    var backgroundColorContent: Long? = null
}
