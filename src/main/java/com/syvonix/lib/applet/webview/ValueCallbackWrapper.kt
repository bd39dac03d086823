/*
 * Forwards every received string, null included, to the wrapped callback unchanged.
 */
package com.syvonix.lib.applet.webview

import android.webkit.ValueCallback

internal class ValueCallbackWrapper(private val callback: ValueCallback<String>) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    callback.onReceiveValue(value)
  }
}
