/*
 * Defines default behaviour for web callbacks that take an IWebView, following the shape of
 * android.webkit.WebChromeClient so subclasses override only what they need. Most defaults decline
 * or do nothing: dialogs and window creation report not handled, geolocation is denied, the
 * database quota is not raised, and file choosers get no result. Three methods are not open and
 * cannot be overridden.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebStorage

open class WebChromeClient() {
    open fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    open fun getVideoLoadingProgressView(): View? {
        return null
    }

    open fun getVisitedHistory(callback: ValueCallback<Array<String>>) {}

    open fun onCloseWindow(webView: IWebView) {}

    open fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return false
    }

    open fun onCreateWindow(webView: IWebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        return false
    }

    open fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Hands back the current quota unchanged, so no extra storage is granted whatever the
        // estimated size.
        quotaUpdater.updateQuota(quota)
    }

    open fun onGeolocationPermissionsHidePrompt() {}

    open fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        // Denies the origin and, with retain false, does not remember the decision, so the prompt
        // can appear again.
        callback.invoke(origin, false, false)
    }

    open fun onHideCustomView() {}

    /**
     * As in the platform client, false means the dialog was not handled here.
     */
    open fun onJsAlert(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsBeforeUnload(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsConfirm(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsPrompt(webView: IWebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
        return false
    }

    open fun onJsTimeout(): Boolean {
        // True matches the platform default, where it asks for the long-running script to be
        // interrupted.
        return true
    }

    open fun onPermissionRequest(request: PermissionRequest) {}

    fun onPermissionRequestCanceled(request: PermissionRequest) {}

    open fun onProgressChanged(webView: IWebView, newProgress: Int) {}

    open fun onReceivedIcon(webView: IWebView, icon: Bitmap?) {}

    open fun onReceivedTitle(webView: IWebView, title: String?) {}

    open fun onReceivedTouchIconUrl(webView: IWebView, url: String?, precomposed: Boolean) {}

    fun onRequestFocus(webView: IWebView) {}

    fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {}

    open fun onShowCustomView(view: View, callback: CustomViewCallback) {}

    open fun onShowFileChooser(
        webView: IWebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        return false
    }

    open fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        // Completes the callback with null, meaning no file was chosen, so the caller is not left
        // waiting.
        valueCallback.onReceiveValue(null)
    }
}
