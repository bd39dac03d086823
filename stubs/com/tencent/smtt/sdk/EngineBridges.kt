// Stand-in for the X5 web engine (com.tencent.smtt, not served): the platform clients a WebView installs on its
// platform view; they hand each call on to the X5 clients with the X5 types.
package com.tencent.smtt.sdk

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import android.webkit.WebView as PlatformView

/**
 * Interface delegation answers every call from the platform request, so the X5 request reports the
 * same URL, method, headers and flags.
 */
private fun android.webkit.WebResourceRequest.x5(): WebResourceRequest =
    object : WebResourceRequest, android.webkit.WebResourceRequest by this {}

private fun android.webkit.WebResourceResponse.x5(): WebResourceResponse =
    WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data)

/** A status the platform accepts is kept; else the platform default stays. */
private fun WebResourceResponse.platform(): android.webkit.WebResourceResponse =
    android.webkit.WebResourceResponse(mimeType, encoding, data).also {
        if (statusCode in 100..599 && !reasonPhrase.isNullOrBlank()) {
            it.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase)
        }
        it.responseHeaders = responseHeaders
    }

private fun android.webkit.JsResult.x5(): JsResult = object : JsResult {
    override fun cancel() = this@x5.cancel()
    override fun confirm() = this@x5.confirm()
}

private fun android.webkit.PermissionRequest.x5(): PermissionRequest = object : PermissionRequest {
    override fun getOrigin(): Uri = this@x5.origin
    override fun getResources(): Array<String> = this@x5.resources
    override fun grant(resources: Array<String>?) = this@x5.grant(resources)
    override fun deny() = this@x5.deny()
}

/**
 * Each platform callback goes to the X5 client with the X5 WebView in place of the platform view
 * v, which never reaches the client. Return values come back unchanged, and a null interception
 * answer stays null, so the platform then loads the resource itself.
 */
fun platformClient(view: WebView, client: WebViewClient): android.webkit.WebViewClient =
    object : android.webkit.WebViewClient() {
        override fun shouldOverrideUrlLoading(v: PlatformView, url: String?) = client.shouldOverrideUrlLoading(view, url)
        override fun shouldOverrideUrlLoading(v: PlatformView, request: android.webkit.WebResourceRequest) =
            client.shouldOverrideUrlLoading(view, request.x5())
        override fun onPageStarted(v: PlatformView, url: String?, favicon: Bitmap?) = client.onPageStarted(view, url, favicon)
        override fun onPageFinished(v: PlatformView, url: String?) = client.onPageFinished(view, url)
        override fun onPageCommitVisible(v: PlatformView, url: String?) = client.onPageCommitVisible(view, url)
        override fun onLoadResource(v: PlatformView, url: String?) = client.onLoadResource(view, url)
        override fun shouldInterceptRequest(v: PlatformView, url: String?) =
            client.shouldInterceptRequest(view, url)?.platform()
        // The third argument is always null here, so a client never receives extra data with an
        // intercepted request.
        override fun shouldInterceptRequest(v: PlatformView, request: android.webkit.WebResourceRequest) =
            client.shouldInterceptRequest(view, request.x5(), null)?.platform()
        override fun onTooManyRedirects(v: PlatformView, cancelMsg: Message?, continueMsg: Message?) =
            client.onTooManyRedirects(view, cancelMsg, continueMsg)
        override fun onReceivedError(v: PlatformView, errorCode: Int, description: String?, failingUrl: String?) =
            client.onReceivedError(view, errorCode, description, failingUrl)
        override fun onReceivedError(v: PlatformView, request: android.webkit.WebResourceRequest, error: android.webkit.WebResourceError) =
            client.onReceivedError(view, request.x5(), object : WebResourceError {
                override fun getDescription(): CharSequence? = error.description
                override fun getErrorCode(): Int = error.errorCode
            })
        override fun onReceivedHttpError(v: PlatformView, request: android.webkit.WebResourceRequest, response: android.webkit.WebResourceResponse) =
            client.onReceivedHttpError(view, request.x5(), response.x5())
        override fun onFormResubmission(v: PlatformView, dontResend: Message?, resend: Message?) =
            client.onFormResubmission(view, dontResend, resend)
        override fun doUpdateVisitedHistory(v: PlatformView, url: String?, isReload: Boolean) =
            client.doUpdateVisitedHistory(view, url, isReload)
        // Only the primary error, the certificate and the URL are copied. Any further error
        // recorded on the platform object is not reported by hasError on the X5 one.
        override fun onReceivedSslError(v: PlatformView, handler: android.webkit.SslErrorHandler, error: android.net.http.SslError) =
            client.onReceivedSslError(view, object : SslErrorHandler {
                override fun proceed() = handler.proceed()
                override fun cancel() = handler.cancel()
            }, SslError(error.primaryError, error.certificate, error.url))
        override fun onReceivedClientCertRequest(v: PlatformView, request: android.webkit.ClientCertRequest) =
            client.onReceivedClientCertRequest(view, object : ClientCertRequest {
                override fun getKeyTypes(): Array<String>? = request.keyTypes
                override fun getPrincipals(): Array<Principal>? = request.principals
                override fun getHost(): String = request.host
                override fun getPort(): Int = request.port
                override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) = request.proceed(privateKey, chain)
                override fun ignore() = request.ignore()
                override fun cancel() = request.cancel()
            })
        override fun onReceivedHttpAuthRequest(v: PlatformView, handler: android.webkit.HttpAuthHandler, host: String?, realm: String?) =
            client.onReceivedHttpAuthRequest(view, object : HttpAuthHandler {
                override fun proceed(username: String?, password: String?) = handler.proceed(username, password)
                override fun cancel() = handler.cancel()
                override fun useHttpAuthUsernamePassword() = handler.useHttpAuthUsernamePassword()
            }, host, realm)
        override fun shouldOverrideKeyEvent(v: PlatformView, event: KeyEvent?) = client.shouldOverrideKeyEvent(view, event)
        override fun onUnhandledKeyEvent(v: PlatformView, event: KeyEvent?) = client.onUnhandledKeyEvent(view, event)
        override fun onScaleChanged(v: PlatformView, oldScale: Float, newScale: Float) = client.onScaleChanged(view, oldScale, newScale)
        override fun onReceivedLoginRequest(v: PlatformView, realm: String?, account: String?, args: String?) =
            client.onReceivedLoginRequest(view, realm, account, args)
        override fun onRenderProcessGone(v: PlatformView, detail: RenderProcessGoneDetail) =
            client.onRenderProcessGone(view, object : WebViewClient.RenderProcessGoneDetail() {
                override fun didCrash() = detail.didCrash()
            })
    }

fun platformChromeClient(view: WebView, client: WebChromeClient): android.webkit.WebChromeClient =
    object : android.webkit.WebChromeClient() {
        override fun onProgressChanged(v: PlatformView, newProgress: Int) = client.onProgressChanged(view, newProgress)
        override fun onReceivedTitle(v: PlatformView, title: String?) = client.onReceivedTitle(view, title)
        override fun onReceivedIcon(v: PlatformView, icon: Bitmap?) = client.onReceivedIcon(view, icon)
        override fun onReceivedTouchIconUrl(v: PlatformView, url: String?, precomposed: Boolean) =
            client.onReceivedTouchIconUrl(view, url, precomposed)
        override fun onShowCustomView(v: View?, callback: CustomViewCallback) =
            client.onShowCustomView(v) { callback.onCustomViewHidden() }
        override fun onShowCustomView(v: View?, requestedOrientation: Int, callback: CustomViewCallback) =
            client.onShowCustomView(v, requestedOrientation) { callback.onCustomViewHidden() }
        override fun onHideCustomView() = client.onHideCustomView()
        override fun onCreateWindow(v: PlatformView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?) =
            client.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        override fun onRequestFocus(v: PlatformView) = client.onRequestFocus(view)
        override fun onCloseWindow(v: PlatformView) = client.onCloseWindow(view)
        override fun onJsAlert(v: PlatformView, url: String?, message: String?, result: android.webkit.JsResult) =
            client.onJsAlert(view, url, message, result.x5())
        override fun onJsConfirm(v: PlatformView, url: String?, message: String?, result: android.webkit.JsResult) =
            client.onJsConfirm(view, url, message, result.x5())
        override fun onJsBeforeUnload(v: PlatformView, url: String?, message: String?, result: android.webkit.JsResult) =
            client.onJsBeforeUnload(view, url, message, result.x5())
        override fun onJsPrompt(v: PlatformView, url: String?, message: String?, defaultValue: String?, result: android.webkit.JsPromptResult) =
            client.onJsPrompt(view, url, message, defaultValue, object : JsPromptResult {
                override fun confirm(value: String?) = result.confirm(value)
                override fun confirm() = result.confirm()
                override fun cancel() = result.cancel()
            })
        override fun onJsTimeout() = client.onJsTimeout()
        override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long,
                                             totalQuota: Long, quotaUpdater: android.webkit.WebStorage.QuotaUpdater) =
            client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota) {
                quotaUpdater.updateQuota(it)
            }
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: android.webkit.GeolocationPermissions.Callback) =
            client.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain -> callback.invoke(o, allow, retain) }
        override fun onGeolocationPermissionsHidePrompt() = client.onGeolocationPermissionsHidePrompt()
        override fun onPermissionRequest(request: android.webkit.PermissionRequest) = client.onPermissionRequest(request.x5())
        // Each call makes a new wrapper, so the request here is a different object from the one
        // onPermissionRequest received for the same platform request.
        override fun onPermissionRequestCanceled(request: android.webkit.PermissionRequest) =
            client.onPermissionRequestCanceled(request.x5())
        // valueOf by name cannot fail here, because the platform level enum and the X5 one both
        // list TIP, LOG, WARNING, ERROR and DEBUG.
        override fun onConsoleMessage(message: android.webkit.ConsoleMessage) = client.onConsoleMessage(
            ConsoleMessage(message.message(), message.sourceId(), message.lineNumber(),
                ConsoleMessage.MessageLevel.valueOf(message.messageLevel().name))
        )
        override fun getDefaultVideoPoster(): Bitmap? = client.defaultVideoPoster
        override fun getVideoLoadingProgressView(): View? = client.videoLoadingProgressView
        override fun getVisitedHistory(callback: android.webkit.ValueCallback<Array<String>>) =
            client.getVisitedHistory { callback.onReceiveValue(it) }
        override fun onShowFileChooser(v: PlatformView, callback: android.webkit.ValueCallback<Array<Uri>>, params: FileChooserParams) =
            client.onShowFileChooser(view, { callback.onReceiveValue(it) }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = params.mode
                override fun getAcceptTypes(): Array<String> = params.acceptTypes
                override fun isCaptureEnabled() = params.isCaptureEnabled
                override fun getTitle(): CharSequence? = params.title
                override fun getFilenameHint(): String? = params.filenameHint
                override fun createIntent() = params.createIntent()
            })
    }
