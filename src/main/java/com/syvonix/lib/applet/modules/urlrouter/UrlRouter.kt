package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Hands a URL of the host's router scheme to the host app's own screen that handles the scheme.
 */
class UrlRouter(private val context: Context, private val urlScheme: String) {

    /** Returns false when the URL is not of the scheme or no screen of the host takes it. */
    fun route(url: String): Boolean {
        if (urlScheme.isEmpty() || !url.startsWith(urlScheme, true)) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            FLog.e("UrlRouter", "route $url failed: ${e.localizedMessage}")
            false
        }
    }
}
