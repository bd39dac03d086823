/*
 * Supplies a HostnameVerifier singleton whose verify returns true for every host name and session.
 */
package com.syvonix.lib.applet.modules.ext

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

internal object AllowAllHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        return true
    }
}
