/*
 * Script engine contract built on the bridge interfaces: setup, asynchronous package loading with
 * a string callback, direct evaluation, and a pause, resume and destroy lifecycle.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.rest.model.Package

internal interface IJSEngine : IJSBridgeEventSender, IJSBridge {

    fun initialize()

    fun loadPackagesAsync(packages: List<Package>, callback: ValueCallback<String>)

    fun evaluate(js: String): String?

    fun resume()

    fun pause()

    fun destroy()

}
