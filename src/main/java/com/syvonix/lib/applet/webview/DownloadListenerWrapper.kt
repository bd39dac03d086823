/*
 * Hands each download start to the wrapped listener with all five arguments unchanged, and ignores
 * the event when the listener is null.
 */
package com.syvonix.lib.applet.webview

import android.webkit.DownloadListener

internal class DownloadListenerWrapper(private val listener: DownloadListener?) : DownloadListener {
  override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
    listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
  }
}
