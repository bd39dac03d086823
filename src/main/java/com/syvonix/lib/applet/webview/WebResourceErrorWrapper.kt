/*
 * Adapts a platform resource error to the library's WebResourceError type, reading its description
 * and code from the platform error on every call.
 */
package com.syvonix.lib.applet.webview

internal class WebResourceErrorWrapper(private val error: android.webkit.WebResourceError) : WebResourceError() {

  override fun getDescription(): CharSequence? {
    return error.description
  }

  override fun getErrorCode(): Int {
    return error.errorCode
  }

}
