package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/**
 * What runs script in the service layer on behalf of the views that hold it (AppServiceView).
 */
interface WeakReferenceHolder {
    fun executeJavaScript(script: String, callback: ValueCallback<String?>?)
}
