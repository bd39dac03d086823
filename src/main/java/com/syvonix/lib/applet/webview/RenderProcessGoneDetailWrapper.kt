/*
 * Reports whether the render process crashed, or false when the platform gives no detail.
 */
package com.syvonix.lib.applet.webview

internal class RenderProcessGoneDetailWrapper(private val detail: android.webkit.RenderProcessGoneDetail?) : WebViewClient.RenderProcessGoneDetail {
  override fun didCrash(): Boolean {
    return detail?.didCrash() ?: false
  }
}
