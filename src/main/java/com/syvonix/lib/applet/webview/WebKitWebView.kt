/*
 * Adapts a platform WebView to the library's IWebView interface, creating the real view lazily on
 * first use as a private WebView subclass that also handles touch and scroll. Most methods forward
 * straight to that view. The two client setters install anonymous platform clients that pass this
 * wrapper, not the raw WebView, to the library's clients, and convert handlers and errors through
 * the small wrapper classes. In hole-render mode, views are inserted beneath the WebView as
 * siblings and its background is cleared so they show through. Touches that land on a visible
 * cover in those views are left unconsumed so they reach it. A destroyed flag, set only through
 * setDestroyed, turns loads, script calls and interface registration into logged no-ops.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cover.CoverContainer
import com.syvonix.lib.applet.widget.embedded.core.helper.EmbeddedViewHelper
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ViewParentUtils
import com.syvonix.lib.applet.webview.IWebView.ScrollListener

/**
 * finAppConfig and finAppInfo decide in addToInnerView whether hole placement is used, while
 * enableHoleRender only goes to the inner WebView to control how it reacts to horizontal
 * overscroll.
 */
internal class WebKitWebView(context: Context, private val finAppConfig: FinAppConfig, enableHoleRender: Boolean, private val finAppInfo: FinAppInfo?) : IWebView {
  /**
   * When true, the inner WebView intercepts every touch from its children; it is cleared again on
   * ACTION_UP or ACTION_CANCEL.
   */
  private var webViewShouldBeTouched = false
  /**
   * Reset at the start of each inner onTouchEvent and set only on ACTION_DOWN, to whether the
   * touch hit a visible cover.
   */
  private var touchInProgress = false
  /**
   * Holds the caller's client as given, so getWebViewClient returns it rather than the platform
   * adapter.
   */
  private var webViewClient: WebViewClient? = null
  /**
   * Holds the caller's client as given, so getWebChromeClient returns it rather than the platform
   * adapter.
   */
  private var webChromeClient: WebChromeClient? = null
  /**
   * Called from the inner WebView's onScrollChanged after the platform has updated its scroll
   * state.
   */
  private var onScrollListener: ScrollListener? = null
  /**
   * Changed only through setDestroyed; destroy() does not touch it.
   */
  private var destroyed = false
  /**
   * Lists only the ViewGroups placed beneath the WebView in hole mode; hitTestHoleViews searches
   * them for CoverContainer descendants.
   */
  private val holeRenderViews: MutableList<ViewGroup> by lazy { arrayListOf<ViewGroup>() }

  /**
   * Once the destroyed flag is set this logs a warning and exposes nothing; otherwise obj is
   * reachable from page scripts under interfaceName.
   */
  @SuppressLint("JavascriptInterface")
  override fun addJavascriptInterface(obj: Any, interfaceName: String) {
    if (isDestroyed) {
      FLog.w("WebKitWebView", "addJavascriptInterface return, webView destroyed")
      return
    }
    webViewLazy.addJavascriptInterface(obj, interfaceName)
  }

  /**
   * Builds plain ViewGroup.LayoutParams from the two sizes and uses the same placement rules as
   * the other overload.
   */
  override fun addToInnerView(view: View, width: Int, height: Int) {
    addToInnerView(view, ViewGroup.LayoutParams(width, height))
  }

  /**
   * Hole placement needs two things: EmbeddedViewHelper must report hole render enabled for the
   * app config and app info, and it must classify the view as a hole view. Otherwise the view
   * becomes a child of the WebView.
   */
  override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
    if (EmbeddedViewHelper.isHoleRenderEnabled(
        finAppConfig.isEnableHoleRender,
        finAppInfo?.isEnableHoleRender
      ) && EmbeddedViewHelper.isHoleView(view)
    ) {
      // 清除WebView背景色，以达到挖洞效果
      webViewLazy.setBackgroundColor(Color.TRANSPARENT)
      // The cast needs the WebView to be attached to a ViewGroup already; with no parent it
      // throws. Inserting at the WebView's own index pushes the WebView up one slot, so the new
      // view draws under it. For example, with the WebView at index 2, the view takes index 2 and
      // the WebView moves to 3.
      val parent = (webViewLazy.parent as ViewGroup)
      // 把覆盖视图添加到WebView的父节点中去（即WebView的兄弟节点）
      parent.addView(view, parent.indexOfChild(webViewLazy), params)
      // Only ViewGroups are recorded, so a plain View placed beneath is drawn through the
      // transparent WebView but is never hit-tested for touches.
      if (view is ViewGroup) {
        holeRenderViews += view
      }
    } else {
      // 把覆盖视图添加到WebView的内部，普通使用场景
      webViewLazy.addView(view, params)
    }
  }

  override fun canGoBack(): Boolean {
    return webViewLazy.canGoBack()
  }

  override fun canGoBackOrForward(steps: Int): Boolean {
    return webViewLazy.canGoBackOrForward(steps)
  }

  override fun canGoForward(): Boolean {
    return webViewLazy.canGoForward()
  }

  override fun canZoomIn(): Boolean {
    return webViewLazy.canZoomIn()
  }

  override fun canZoomOut(): Boolean {
    return webViewLazy.canZoomOut()
  }

  /**
   * Forwards to the platform and returns whatever picture or null it gives.
   */
  override fun capturePicture(): Picture? {
    return webViewLazy.capturePicture()
  }

  override fun clearCache(includeDiskFiles: Boolean) {
    webViewLazy.clearCache(includeDiskFiles)
  }

  @Suppress("DEPRECATION")
  override fun clearFormData() {
    webViewLazy.clearFormData()
  }

  override fun clearHistory() {
    webViewLazy.clearHistory()
  }

  override fun clearSslPreferences() {
    webViewLazy.clearSslPreferences()
  }

  override fun clearView() {
    webViewLazy.clearView()
  }

  override fun copyBackForwardList(): WebBackForwardList {
    return webViewLazy.copyBackForwardList()
  }

  override fun createPrintDocumentAdapter(documentName: String): Any? {
    return webViewLazy.createPrintDocumentAdapter(documentName)
  }

  /**
   * Releases the platform WebView only; the destroyed flag stays as it was, so callers still need
   * setDestroyed(true) to make the guarded methods stop.
   */
  override fun destroy() {
    webViewLazy.destroy()
  }

  override fun documentHasImages(response: Message) {
    webViewLazy.documentHasImages(response)
  }

  /**
   * The flag is checked on the calling thread to avoid posting at all, and again inside the posted
   * task, because it may be set between posting and running.
   */
  override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
    if (isDestroyed) {
      FLog.w("WebKitWebView", "executeJavaScript return, webView destroyed, script=$script")
      return
    }
    // Posting keeps evaluateJavascript on the main thread for calls from any thread; even a
    // main-thread caller gets the script run later, not inline.
    MainThreadHandler.getHandler().post {
      if (isDestroyed) {
        FLog.w("WebKitWebView", "executeJavaScript return, webView destroyed, script=$script")
        return@post
      }
      // The anonymous callback lets a null caller callback be accepted; the result string is
      // passed on exactly as the platform returns it.
      webViewLazy.evaluateJavascript(script, object : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
          callback?.onReceiveValue(value)
        }
      })
    }
  }

  override fun flingScroll(velocityX: Int, velocityY: Int) {
    webViewLazy.flingScroll(velocityX, velocityY)
  }

  override fun freeMemory() {
    webViewLazy.freeMemory()
  }

  override fun getCertificate(): SslCertificate? {
    return webViewLazy.certificate
  }

  override fun getContentHeight(): Int {
    return webViewLazy.contentHeight
  }

  override fun getFavicon(): Bitmap? {
    return webViewLazy.favicon
  }

  override fun getHttpAuthUsernamePassword(domain: String?, subdomain: String?): Array<String>? {
    return webViewLazy.getHttpAuthUsernamePassword(domain, subdomain)
  }

  /**
   * Returns the same lazily created instance as getWebView, so the first call here also creates
   * the WebView.
   */
  override fun getInnerView(): View {
    return webViewLazy
  }

  override fun getOriginalUrl(): String? {
    return webViewLazy.originalUrl
  }

  override fun getProgress(): Int {
    return webViewLazy.progress
  }

  /**
   * The platform method exists from API 26 (O); on older devices this reports false.
   */
  override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return webViewLazy.rendererPriorityWaivedWhenNotVisible
    }
    return false
  }

  /**
   * Below API 26 (O) there is no renderer priority to read, so 0 is returned.
   */
  override fun getRendererRequestedPriority(): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return webViewLazy.rendererRequestedPriority
    }
    return 0
  }

  override fun getScale(): Float {
    return webViewLazy.scale
  }

  override fun getSettings(): WebSettings {
    return webViewLazy.settings
  }

  override fun getTitle(): String? {
    return webViewLazy.title
  }

  override fun getUrl(): String? {
    return webViewLazy.url
  }

  override fun getWebChromeClient(): WebChromeClient? {
    return webChromeClient
  }

  override fun getWebScrollX(): Int {
    return webViewLazy.scrollX
  }

  override fun getWebScrollY(): Int {
    return webViewLazy.scrollY
  }

  /**
   * Returns the same lazily created instance as getInnerView, so the first call here also creates
   * the WebView.
   */
  override fun getWebView(): View = webViewLazy

  override fun getWebViewClient(): WebViewClient? {
    return webViewClient
  }

  override fun goBack() {
    webViewLazy.goBack()
  }

  override fun goBackOrForward(steps: Int) {
    webViewLazy.goBackOrForward(steps)
  }

  override fun goForward() {
    webViewLazy.goForward()
  }

  /**
   * Copies the platform result's type and extra into the library's own HitTestResult at the moment
   * of the call.
   */
  override fun hitTestResult(): HitTestResult {
    val raw = webViewLazy.hitTestResult
    return HitTestResult(raw.type, raw.extra)
  }

  /**
   * The WebView is built on its first access by any method, getters included, so that first access
   * must happen on the main thread, like any WebView use. Passing this as owner lets the subclass
   * read and update the touch flags and reach the scroll listener.
   */
  private val webViewLazy: WebView by lazy { 
    context.createWithConfigurationRestore {
     HoleRenderWebView(
        it,
        this,
        enableHoleRender
      )
    }
  }

  override fun invokeZoomPicker() {
    webViewLazy.invokeZoomPicker()
  }

  /**
   * Reflects only what setDestroyed last stored; it starts false.
   */
  override fun isDestroyed(): Boolean {
    return destroyed
  }

  override fun isPrivateBrowsingEnabled(): Boolean {
    return webViewLazy.isPrivateBrowsingEnabled
  }

  /**
   * Always false for this platform-WebView implementation, as is isUseX5Core.
   */
  override fun isTbsWebView(): Boolean {
    return false
  }

  override fun isUseX5Core(): Boolean {
    return false
  }

  override fun isWebViewShouldBeTouched(): Boolean {
    return webViewShouldBeTouched
  }

  override fun loadData(data: String, mimeType: String?, encoding: String?) {
    webViewLazy.loadData(data, mimeType, encoding)
  }

  /**
   * Like both loadUrl overloads, this becomes a logged no-op after setDestroyed(true).
   */
  override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
    if (isDestroyed) {
      FLog.w("WebKitWebView", "loadDataWithBaseURL return, webView destroyed")
      return
    }
    webViewLazy.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
  }

  override fun loadUrl(url: String) {
    if (isDestroyed) {
      FLog.w("WebKitWebView", "loadUrl return, webView destroyed")
      return
    }
    webViewLazy.loadUrl(url)
  }

  override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
    if (isDestroyed) {
      FLog.w("WebKitWebView", "loadUrl return, webView destroyed")
      return
    }
    webViewLazy.loadUrl(url, additionalHttpHeaders)
  }

  override fun onPause() {
    webViewLazy.onPause()
  }

  override fun onResume() {
    webViewLazy.onResume()
  }

  override fun overlayHorizontalScrollbar(): Boolean {
    return webViewLazy.overlayHorizontalScrollbar()
  }

  override fun overlayVerticalScrollbar(): Boolean {
    return webViewLazy.overlayVerticalScrollbar()
  }

  override fun pageDown(bottom: Boolean): Boolean {
    return webViewLazy.pageDown(bottom)
  }

  override fun pageUp(top: Boolean): Boolean {
    return webViewLazy.pageUp(top)
  }

  override fun pauseTimers() {
    webViewLazy.pauseTimers()
  }

  override fun postUrl(url: String, postData: ByteArray) {
    webViewLazy.postUrl(url, postData)
  }

  override fun reload() {
    webViewLazy.reload()
  }

  override fun removeJavascriptInterface(name: String) {
    webViewLazy.removeJavascriptInterface(name)
  }

  override fun requestFocusNodeHref(message: Message?) {
    webViewLazy.requestFocusNodeHref(message)
  }

  override fun requestImageRef(response: Message) {
    webViewLazy.requestImageRef(response)
  }

  override fun restoreState(inState: Bundle): WebBackForwardList? {
    return webViewLazy.restoreState(inState)
  }

  override fun resumeTimers() {
    webViewLazy.resumeTimers()
  }

  @Suppress("DEPRECATION")
  override fun savePassword(host: String, username: String, password: String) {
    webViewLazy.savePassword(host, username, password)
  }

  override fun saveState(outState: Bundle): WebBackForwardList? {
    return webViewLazy.saveState(outState)
  }

  override fun saveWebArchive(filename: String) {
    webViewLazy.saveWebArchive(filename)
  }

  override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
    // The caller's callback is wrapped, but the wrapper forwards each value unchanged.
    webViewLazy.saveWebArchive(basename, autoname, ValueCallbackWrapper(callback))
  }

  override fun setCertificate(certificate: SslCertificate?) {
    webViewLazy.certificate = certificate
  }

  /**
   * This flag is what the load, script and interface methods check; callers set it alongside
   * destroy().
   */
  override fun setDestroyed(destroyed: Boolean) {
    this.destroyed = destroyed
  }

  /**
   * A wrapper is always installed, even for null, so the platform holds a non-null listener that
   * does nothing when the inner one is null.
   */
  override fun setDownloadListener(listener: DownloadListener?) {
    webViewLazy.setDownloadListener(DownloadListenerWrapper(listener))
  }

  override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
    webViewLazy.setHorizontalScrollbarOverlay(overlay)
  }

  override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
    webViewLazy.setHttpAuthUsernamePassword(host, realm, username, password)
  }

  override fun setInitialScale(scalePercent: Int) {
    webViewLazy.setInitialScale(scalePercent)
  }

  override fun setMapTrackballToArrowKeys(setMap: Boolean) {
    webViewLazy.setMapTrackballToArrowKeys(setMap)
  }

  @Suppress("DEPRECATION")
  override fun setNetworkAvailable(networkUp: Boolean) {
    webViewLazy.setNetworkAvailable(networkUp)
  }

  override fun setOnScrollListener(listener: ScrollListener?) {
    onScrollListener = listener
  }

  /**
   * Always installs a wrapper; the wrapped listener receives each picture with a null view.
   */
  override fun setPictureListener(pictureListener: WebView.PictureListener?) {
    webViewLazy.setPictureListener(PictureListenerWrapper(pictureListener))
  }

  /**
   * On devices below API 26 (O) the policy is silently ignored.
   */
  override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webViewLazy.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }
  }

  /**
   * Both flags are set on the same WebView instance that webViewLazy holds.
   */
  override fun setScrollBarEnabled(horizontalScrollBarEnabled: Boolean, verticalScrollBarEnabled: Boolean) {
    val webView = getWebView()
    webView.isHorizontalScrollBarEnabled = horizontalScrollBarEnabled
    webView.isVerticalScrollBarEnabled = verticalScrollBarEnabled
  }

  override fun setScrollBarStyle(style: Int) {
    webViewLazy.scrollBarStyle = style
  }

  override fun setVerticalScrollbarOverlay(overlay: Boolean) {
    webViewLazy.setVerticalScrollbarOverlay(overlay)
  }

////////////////////////////////////////////////////////////////////////////////
// WebView wrapper methods
////////////////////////////////////////////////////////////////////////////////

  override fun setWebChromeClient(client: WebChromeClient?) {
    // The caller's client is stored before anything else, so the getter reflects it even for null.
    // A null client removes the platform chrome client entirely.
    webChromeClient = client
    if (client == null) {
      webViewLazy.webChromeClient = null
      return
    }
    // Each callback that carries a WebView passes this wrapper instead, and platform JS dialog
    // results are converted with toJsResult or toJsPromptResult before reaching the client.
    webViewLazy.webChromeClient = object : android.webkit.WebChromeClient() {

      override fun getDefaultVideoPoster(): Bitmap? {
        return client.getDefaultVideoPoster()
      }

      override fun getVideoLoadingProgressView(): View? {
        return client.getVideoLoadingProgressView()
      }

      override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
        client.getVisitedHistory(callback)
      }

      // The window argument is ignored; the client is always told about this wrapper.
      override fun onCloseWindow(window: WebView?) {
        client.onCloseWindow(this@WebKitWebView)
      }

      // The legacy three-argument callback is turned into a ConsoleMessage at TIP level, so the
      // client handles console output only through the single ConsoleMessage overload.
      override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String?) {
        client.onConsoleMessage(ConsoleMessage(message, sourceID, lineNumber, ConsoleMessage.MessageLevel.TIP))
      }

      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        return client.onCreateWindow(this@WebKitWebView, isDialog, isUserGesture, resultMsg)
      }

      override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long,
                                           totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
      }

      override fun onGeolocationPermissionsHidePrompt() {
        client.onGeolocationPermissionsHidePrompt()
      }

      override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        client.onGeolocationPermissionsShowPrompt(origin, callback)
      }

      override fun onHideCustomView() {
        client.onHideCustomView()
      }

      override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean {
        // The client's return value decides whether the platform shows its own dialog;
        // onJsBeforeUnload, onJsConfirm and onJsPrompt follow the same pattern.
        return client.onJsAlert(this@WebKitWebView, url, message, result.toJsResult())
      }


      override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean {
        return client.onJsBeforeUnload(this@WebKitWebView, url, message, result.toJsResult())
      }

      override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean {
        return client.onJsConfirm(this@WebKitWebView, url, message, result.toJsResult())
      }

      override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: android.webkit.JsPromptResult): Boolean {
        return client.onJsPrompt(this@WebKitWebView, url, message, defaultValue, result.toJsPromptResult())
      }

      override fun onJsTimeout(): Boolean {
        return client.onJsTimeout()
      }

      override fun onPermissionRequest(request: PermissionRequest) {
        client.onPermissionRequest(request)
      }

      override fun onPermissionRequestCanceled(request: PermissionRequest) {
        client.onPermissionRequestCanceled(request)
      }

      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        client.onProgressChanged(this@WebKitWebView, newProgress)
      }

      override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        client.onReceivedIcon(this@WebKitWebView, icon)
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        client.onReceivedTitle(this@WebKitWebView, title)
      }

      override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        client.onReceivedTouchIconUrl(this@WebKitWebView, url, precomposed)
      }

      override fun onRequestFocus(view: WebView?) {
        client.onRequestFocus(this@WebKitWebView)
      }

      // The custom view and its callback are passed through unchanged, as are permission and
      // geolocation requests.
      override fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
        client.onShowCustomView(view, callback)
      }

      override fun onShowCustomView(view: View, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback) {
        client.onShowCustomView(view, requestedOrientation, callback)
      }

      override fun onShowFileChooser(view: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams): Boolean {
        return client.onShowFileChooser(this@WebKitWebView, filePathCallback, fileChooserParams)
      }

      // The platform receives the client's answer as its return value.
      override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return client.onConsoleMessage(consoleMessage)
      }
    }
  }

  /**
   * With a null client only the stored field is cleared and the method returns at once.
   */
  override fun setWebViewClient(client: WebViewClient?) {
    if (client == null) {
      webViewClient = client
      return
    }
    // Handler and error objects are wrapped on the way through: HttpAuthHandlerWrapper,
    // SslErrorHandlerWrapper, WebResourceErrorWrapper and RenderProcessGoneDetailWrapper. Requests
    // and responses are passed as they are.
    webViewLazy.webViewClient = object : android.webkit.WebViewClient() {

      override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        client.doUpdateVisitedHistory(this@WebKitWebView, url, isReload)
      }

      override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message?) {
        return client.onFormResubmission(this@WebKitWebView, dontResend, resend)
      }

      override fun onLoadResource(view: WebView?, url: String?) {
        client.onLoadResource(this@WebKitWebView, url)
      }

      override fun onPageCommitVisible(view: WebView?, url: String?) {
        client.onPageCommitVisible(this@WebKitWebView, url)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        client.onPageFinished(this@WebKitWebView, url)
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        client.onPageStarted(this@WebKitWebView, url, favicon)
      }

      override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest) {
        client.onReceivedClientCertRequest(this@WebKitWebView, request)
      }

      @Suppress("OverridingDeprecatedMember")
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        client.onReceivedError(this@WebKitWebView, errorCode, description, failingUrl)
      }

      override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: android.webkit.WebResourceError) {
        client.onReceivedError(this@WebKitWebView, request, WebResourceErrorWrapper(error))
      }

      override fun onReceivedHttpAuthRequest(view: WebView?, handler: android.webkit.HttpAuthHandler, host: String?, realm: String?) {
        client.onReceivedHttpAuthRequest(this@WebKitWebView,  HttpAuthHandlerWrapper(handler), host, realm)
      }

      override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        client.onReceivedHttpError(this@WebKitWebView, request, errorResponse)
      }

      override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) {
        client.onReceivedLoginRequest(this@WebKitWebView, realm, account, args)
      }

      override fun onReceivedSslError(view: WebView?, handler: android.webkit.SslErrorHandler, error: SslError?) {
        client.onReceivedSslError(this@WebKitWebView, SslErrorHandlerWrapper(handler), error)
      }

      override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // detail may be null; the wrapper then reports didCrash() as false, and the client's
        // return value goes back to the platform.
        return client.onRenderProcessGone(this@WebKitWebView, RenderProcessGoneDetailWrapper(detail))
      }

      override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        client.onScaleChanged(this@WebKitWebView, oldScale, newScale)
      }

      override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        client.onTooManyRedirects(this@WebKitWebView, cancelMsg, continueMsg)
      }

      override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        client.onUnhandledKeyEvent(this@WebKitWebView, event)
      }

      override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return client.shouldInterceptRequest(this@WebKitWebView, url)
      }

      override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        return client.shouldInterceptRequest(this@WebKitWebView, request)
      }

      override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
        return client.shouldOverrideKeyEvent(this@WebKitWebView, event)
      }

      @Suppress("OverridingDeprecatedMember")
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return client.shouldOverrideUrlLoading(this@WebKitWebView, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        return client.shouldOverrideUrlLoading(this@WebKitWebView, request)
      }
    }
    // The field is recorded only after the platform adapter has been installed.
    webViewClient = client
  }

  /**
   * Setting true makes the inner WebView intercept touches from its children until the current
   * gesture ends with ACTION_UP or ACTION_CANCEL.
   */
  override fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
    webViewShouldBeTouched = shouldBeTouched
  }

  override fun stopLoading() {
    webViewLazy.stopLoading()
  }

  /**
   * This implementation has no title bar, so the height is always 0.
   */
  override fun getVisibleTitleHeight(): Int {
    return 0
  }

  override fun zoomIn(): Boolean {
    return webViewLazy.zoomIn()
  }

  override fun zoomOut(): Boolean {
    return webViewLazy.zoomOut()
  }

  /**
   * Returns true at the first visible, non-empty CoverContainer inside any recorded ViewGroup
   * whose on-screen rectangle holds the touch. For example, a cover at global rect
   * (100,200)-(300,400) matches a touch at raw (150,250) but not one at (350,250).
   */
  private fun hitTestHoleViews(event: MotionEvent?): Boolean {
    holeRenderViews.forEach { parent ->
      EmbeddedViewHelper.findChildrenOfType(parent, CoverContainer::class.java).forEach { views ->
        if (views.visibility == View.VISIBLE && views.width > 0 && views.height > 0) {
          // rawX and rawY are screen coordinates, so the cover's bounds must also be global rather
          // than relative to its parent.
          val rect = EmbeddedViewHelper.getGlobalRect(views)
          // Coordinates of a null event go through DimensionUtils.orZero before the comparison.
          if (rect.contains(DimensionUtils.orZero(event?.rawX?.toInt()), DimensionUtils.orZero(event?.rawY?.toInt()))) {
            return true
          }
        }
      }
    }
    return false
  }

  /**
   * Holds a reference to its owning wrapper so touch handling can read and change the owner's
   * flags and reach its scroll listener.
   */
  private class HoleRenderWebView(context: Context, private val owner: WebKitWebView, private val enableHoleRender: Boolean) : WebView(context) {
    /**
     * While the owner's flag is set, every touch is taken from child views added by
     * addToInnerView, and by standard ViewGroup behaviour a child already handling the gesture
     * gets ACTION_CANCEL.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
      if (owner.isWebViewShouldBeTouched()) {
        return true
      }
      return super.onInterceptTouchEvent(event)
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
      // When hole render is on and a horizontal scroll hits the content edge (clampedX), the
      // parent found by ViewParentUtils is told that its ancestors may intercept touches again.
      if (enableHoleRender && clampedX) {
        ViewParentUtils.findParent(this)?.requestDisallowInterceptTouchEvent(false)
      }
      super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    /**
     * super runs first so the platform's scroll position is current before the listener sees the
     * new and old offsets.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
      super.onScrollChanged(l, t, oldl, oldt)
      owner.onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
      // Cleared first so a stale result from an earlier gesture never suppresses this event.
      owner.touchInProgress = false

      // A null event matches neither branch and goes straight to the platform handler.
      when (event?.action) {
        MotionEvent.ACTION_UP,
          MotionEvent.ACTION_CANCEL -> {
          // This ends any intercept mode switched on through setWebViewShouldBeTouched at the
          // close of the gesture.
          owner.setWebViewShouldBeTouched(false)
        }
        // For example, an ACTION_DOWN that lands on a visible cover sets the flag, and the method
        // returns false without consuming the touch.
        MotionEvent.ACTION_DOWN -> {
          owner.touchInProgress = owner.hitTestHoleViews(event)
        }
      }

      // Under standard Android dispatch, a view that returns false for ACTION_DOWN is not sent the
      // rest of that gesture, so the parent offers it to the sibling beneath instead, which is the
      // cover placed under the WebView.
      if (owner.touchInProgress) {
        return false
      }
      return super.onTouchEvent(event)
    }
  }

  companion object
}
