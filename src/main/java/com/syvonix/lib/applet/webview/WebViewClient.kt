/*
 * Defines the base set of page callbacks, each receiving an IWebView instead of a platform view.
 * Most defaults do nothing. Where a choice is needed, the defaults decline: form data is not
 * resent, client certificate, HTTP auth and SSL requests are cancelled, and the redirect chain is
 * stopped. Request-based overloads fall back to the URL-string overloads, so a subclass that
 * overrides only the string form still covers both.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.annotation.Keep

open class WebViewClient {

    /**
     * All values are negative, running from -1 to -16.
     */
    companion object {
        const val ERROR_UNKNOWN = -1
        const val ERROR_HOST_LOOKUP = -2
        const val ERROR_UNSUPPORTED_AUTH_SCHEME = -3
        const val ERROR_AUTHENTICATION = -4
        const val ERROR_PROXY_AUTHENTICATION = -5
        const val ERROR_CONNECT = -6
        const val ERROR_IO = -7
        const val ERROR_TIMEOUT = -8
        const val ERROR_REDIRECT_LOOP = -9
        const val ERROR_UNSUPPORTED_SCHEME = -10
        const val ERROR_FAILED_SSL_HANDSHAKE = -11
        const val ERROR_BAD_URL = -12
        const val ERROR_FILE = -13
        const val ERROR_FILE_NOT_FOUND = -14
        const val ERROR_TOO_MANY_REQUESTS = -15
        const val INTERCEPT_BY_ISP = -16
    }

    @Keep
    interface RenderProcessGoneDetail {
        fun didCrash(): Boolean
    }

    open fun doUpdateVisitedHistory(webView: IWebView, url: String?, isReload: Boolean) {

    }

    /**
     * Sends the message that declines resending, so the form is not posted again. The resend
     * message is ignored.
     */
    open fun onFormResubmission(webView: IWebView, dontResend: Message, resend: Message?) {
        dontResend.sendToTarget()
    }

    open fun onLoadResource(webView: IWebView, url: String?) {

    }

    /**
     * Not open, so subclasses cannot change it. The same holds for the other functions here that
     * lack the open modifier.
     */
    fun onPageCommitVisible(webView: IWebView, url: String?) {

    }

    open fun onPageFinished(webView: IWebView, url: String?) {

    }

    open fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?)  {

    }

    /**
     * The client certificate request is always cancelled, and subclasses cannot override this.
     */
    fun onReceivedClientCertRequest(webView: IWebView, request: ClientCertRequest) {
        request.cancel()
    }

    open fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {

    }

    open fun onReceivedError(webView: IWebView, request: WebResourceRequest, error: WebResourceError) {

    }

    /**
     * Cancelling sends no credentials, so the request ends without authenticating.
     */
    open fun onReceivedHttpAuthRequest(webView: IWebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        handler.cancel()
    }

    open fun onReceivedHttpError(webView: IWebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {

    }

    fun onReceivedLoginRequest(webView: IWebView, realm: String?, account: String?, args: String?) {

    }

    /**
     * Cancelling stops the load instead of going on past the SSL error.
     */
    open fun onReceivedSslError(webView: IWebView, handler: SslErrorHandler, error: SslError?) {
        handler.cancel()
    }

    /**
     * Returns false for every case, including a null detail.
     */
    fun onRenderProcessGone(webView: IWebView, detail: RenderProcessGoneDetail?) = false

    fun onScaleChanged(webView: IWebView, oldScale: Float, newScale: Float) {

    }

    /**
     * A null cancel message is skipped, and the continue message is never sent.
     */
    fun onTooManyRedirects(webView: IWebView, cancelMsg: Message?, continueMsg: Message?) {
        cancelMsg?.sendToTarget()
    }

    fun onUnhandledKeyEvent(webView: IWebView, event: KeyEvent?) {

    }

    open fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? = null

    /**
     * Chain: the three-argument form calls this one, which calls the URL-string form, which
     * returns null by default. For example, a subclass that overrides only the string form gets
     * all three calls.
     */
    open fun shouldInterceptRequest(webView: IWebView, request: WebResourceRequest): WebResourceResponse? {
        return shouldInterceptRequest(webView, request.url.toString())
    }

    open fun shouldInterceptRequest(webView: IWebView, request: WebResourceRequest, extendInfo: Bundle?):
            WebResourceResponse? {
        return shouldInterceptRequest(webView, request)
    }

    fun shouldOverrideKeyEvent(webView: IWebView, event: KeyEvent?): Boolean = false

    open fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean = false

    /**
     * Reduces the request to its URL string, so an override of the string form decides both
     * overloads.
     */
    open fun shouldOverrideUrlLoading(webView: IWebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(webView, request.url.toString())
    }
}
