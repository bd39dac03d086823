/*
 * Passes each new picture to the wrapped listener, with null in place of the view, and does
 * nothing when the listener is null.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Picture
import android.webkit.WebView

internal class PictureListenerWrapper(private val listener: WebView.PictureListener?) : WebView.PictureListener {
  override fun onNewPicture(webView: WebView?, picture: Picture?) {
    listener?.onNewPicture(null, picture)
  }
}
