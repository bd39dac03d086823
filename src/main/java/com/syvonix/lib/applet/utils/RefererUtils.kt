package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

object RefererUtils {

    /**
     * The Referer of an applet's requests: its page frame under its store's server,
     * "<apiServer>/<appId>/<appVersion>/page-frame.html"; "" without a server.
     */
    fun getReferer(info: FinAppInfo): String {
        val server = info.finStoreConfig?.apiServer
        if (server.isNullOrEmpty()) {
            return ""
        }
        return "${server.trimEnd('/')}/${info.appId}/${info.appVersion.orEmpty()}/page-frame.html"
    }
}
