/*
 * Passes cancel, proceed and the stored-credentials query straight to the platform HTTP auth
 * handler, so the library's handler type can drive the platform one.
 */
package com.syvonix.lib.applet.webview

internal class HttpAuthHandlerWrapper(private val handler: android.webkit.HttpAuthHandler) : HttpAuthHandler {
  override fun cancel() {
    handler.cancel()
  }

  override fun proceed(username: String, password: String) {
    handler.proceed(username, password)
  }

  override fun useHttpAuthUsernamePassword(): Boolean {
    return handler.useHttpAuthUsernamePassword()
  }
}
