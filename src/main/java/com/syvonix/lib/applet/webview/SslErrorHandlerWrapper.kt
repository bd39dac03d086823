package com.syvonix.lib.applet.webview

/**
 * Delegates proceed and cancel directly to the platform handler.
 */
internal class SslErrorHandlerWrapper(private val handler: android.webkit.SslErrorHandler) : SslErrorHandler {
  override fun cancel() {
    handler.cancel()
  }

  override fun proceed() {
    handler.proceed()
  }
}
