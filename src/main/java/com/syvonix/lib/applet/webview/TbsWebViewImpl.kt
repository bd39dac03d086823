/*
 * Adapts the smtt SDK WebView to the program's IWebView interface so callers can drive it with
 * android.webkit-style types. One ScrollAwareWebView is built lazily on the first call that needs
 * it, and nearly every IWebView method forwards to it. Callbacks flowing back are translated by
 * anonymous client adapters and small wrapper classes, which hand this adapter, not the smtt view,
 * to the caller's WebViewClient and WebChromeClient. When the client extension is enabled, touch
 * and scroll hooks from both the callback client and the X5 extension proxy meet in
 * WebViewCallbackClientImpl. The destroyed flag, the touch flag and the scroll listener are shared
 * state; they are read during JavaScript execution and touch handling.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ViewParentUtils
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension
import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewCallbackClient
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The context is captured by the lazy initializer and used only when the view is built.
 * enableClientExtension is read once, at that same moment, so it decides for the whole life of the
 * instance whether the touch and scroll hooks are installed.
 */
class TbsWebViewImpl(context: Context, enableClientExtension: Boolean) : IWebView {
    /**
     * Holds the caller's client exactly as passed to setWebViewClient. getWebViewClient returns
     * this object, not the adapter installed on the smtt view.
     */
    private var webViewClient: WebViewClient? = null
    /**
     * Holds the caller's chrome client as passed to setWebChromeClient. getWebChromeClient returns
     * it, while the smtt view holds the translating adapter.
     */
    private var webChromeClient: WebChromeClient? = null

    /**
     * Kotlin's default lazy is synchronized, so the view is built exactly once, even if first
     * reached from two threads. It is built on whichever thread first calls getTbsWebView(),
     * inside createWithConfigurationRestore.
     */
    private val webViewLazy = lazy {
        context.createWithConfigurationRestore {
            // ScrollAwareWebView is an inner class, so the view reads this adapter's
            // scrollListener and touch flag directly.
            val webView = ScrollAwareWebView(context)
            if (enableClientExtension) {
                // One callback client serves both hook routes, so the over-scroll parent release
                // and the super_ forwarding behave the same whichever route the SDK uses.
                val callbackClient = WebViewCallbackClientImpl(webView)
                webView.setWebViewCallbackClient(callbackClient)
                // If the X5 extension is null, the safe call skips it and only the callback client
                // route is wired.
                webView.getX5WebViewExtension()?.setWebViewClientExtension(
                    WebViewClientExtensionProxy(callbackClient)
                )
            }
            // The lambda's last expression is the value stored by the lazy and returned by
            // getTbsWebView().
            webView
        }
    }

    /**
     * When true, the view claims every touch of the current gesture.
     * ScrollAwareWebView.onTouchEvent clears it on ACTION_UP or ACTION_CANCEL, so one
     * setWebViewShouldBeTouched(true) lasts at most until the end of that gesture.
     */
    private var webViewShouldBeTouched = false

    /**
     * Changed only through setDestroyed. destroy() does not touch it, so callers must set it
     * themselves for executeJavaScript to stop running scripts.
     */
    private var destroyed = false

    /**
     * A single listener slot. A later setOnScrollListener replaces the earlier listener, and null
     * removes it.
     */
    private var scrollListener: IWebView.ScrollListener? = null

    /**
     * Overrides the interception, scroll and touch entry points so the touch flag and the scroll
     * listener take part in normal event dispatch.
     */
    private inner class ScrollAwareWebView(context: Context) : WebView(context) {
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            // Returning true steals the gesture from child views, so onTouchEvent below receives
            // every later event while the flag holds.
            return if (isWebViewShouldBeTouched()) {
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        }

        override fun onScrollChanged(
            l: Int,
            t: Int,
            oldl: Int,
            oldt: Int
        ) {
            super.onScrollChanged(l, t, oldl, oldt)
            // The listener runs after the base view has handled the scroll, with the same new and
            // old offsets. For example, scrolling from t=100 to t=140 reports (l, 140, oldl, 100).
            scrollListener?.onScrollChanged(l, t, oldl, oldt)
        }

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            if (isWebViewShouldBeTouched()) {
                // `view` is the smtt WebView's inner view, the same one getInnerView() returns.
                // While the flag is set, each event is handed to it directly, and then still
                // reaches super.onTouchEvent at the end.
                view.onTouchEvent(event)
            }
            // A null event gives a null action, which matches no branch, so the flag is left as it
            // was.
            when (event?.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Reset only after the forwarding above, so the final UP or CANCEL event is
                    // still delivered to the inner view. For example, DOWN, MOVE and UP are all
                    // forwarded, and the flag is false after UP.
                    setWebViewShouldBeTouched(false)
                }
            }
            return super.onTouchEvent(event)
        }
    }

    /**
     * Receives the SDK's view hooks and answers each one by calling the matching super_ method on
     * the wrapped view. That runs the view's base behaviour instead of re-entering the overridden
     * entry point.
     */
    private class WebViewCallbackClientImpl(private val webView: ScrollAwareWebView) : WebViewCallbackClient {
        override fun onInterceptTouchEvent(event: MotionEvent?, view: View?): Boolean {
            // The chosen super_ method decides interception, so a custom callback client does not
            // change it; ScrollAwareWebView's own override still applies the touch flag.
            return webView.super_onInterceptTouchEvent(event)
        }

        override fun invalidate() {
        }

        override fun onOverScrolled(
            scrollX: Int,
            scrollY: Int,
            clampedX: Boolean,
            clampedY: Boolean,
            view: View?
        ) {
            // Once horizontal scrolling hits an edge, let the parent intercept touch events again
            if (clampedX) {
                // clampedX is true when the horizontal scroll hit its limit. If findParent returns
                // null, nothing is requested, and the over-scroll still runs below.
                ViewParentUtils.findParent(webView)?.requestDisallowInterceptTouchEvent(false)
            }
            // The base over-scroll runs on every call, whether or not the parent was released.
            webView.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        }

        override fun overScrollBy(
            deltaX: Int,
            deltaY: Int,
            scrollX: Int,
            scrollY: Int,
            scrollRangeX: Int,
            scrollRangeY: Int,
            maxOverScrollX: Int,
            maxOverScrollY: Int,
            isTouchEvent: Boolean,
            view: View?
        ): Boolean {
            // All nine scroll values pass through unchanged; the view argument is dropped because
            // the wrapped view is always the target.
            return webView.super_overScrollBy(
                deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent
            )
        }

        override fun dispatchTouchEvent(event: MotionEvent?, view: View?): Boolean {
            // Dispatch goes straight to the base implementation, so every touch still passes
            // through ScrollAwareWebView's overrides on its way down.
            return webView.super_dispatchTouchEvent(event)
        }

        override fun computeScroll(view: View?) {
            // computeScroll must reach the base view, or fling and animated scrolls would stop
            // advancing.
            webView.super_computeScroll()
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int, view: View?) {
            // The base scroll change on the view still reaches ScrollAwareWebView.onScrollChanged,
            // which notifies the scroll listener.
            webView.super_onScrollChanged(l, t, oldl, oldt)
        }

        override fun onTouchEvent(event: MotionEvent?, view: View?): Boolean {
            return webView.super_onTouchEvent(event)
        }
    }

    /**
     * Connects the X5 extension hooks to the same WebViewCallbackClientImpl. Each override passes
     * its arguments through unchanged, including the view, which the callback client ignores.
     */
    private class WebViewClientExtensionProxy(
        private val callbackClient: WebViewCallbackClientImpl
    ) : ProxyWebViewClientExtension() {
        override fun onInterceptTouchEvent(event: MotionEvent?, view: View?): Boolean {
            return callbackClient.onInterceptTouchEvent(event, view)
        }

        override fun computeScroll(view: View?) {
            callbackClient.computeScroll(view)
        }

        override fun onOverScrolled(
            scrollX: Int,
            scrollY: Int,
            clampedX: Boolean,
            clampedY: Boolean,
            view: View?
        ) {
            // Edge detection for releasing the parent happens inside the callback client, so it
            // also applies to over-scrolls reported through the extension.
            callbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, view)
        }

        override fun overScrollBy(
            deltaX: Int,
            deltaY: Int,
            scrollX: Int,
            scrollY: Int,
            scrollRangeX: Int,
            scrollRangeY: Int,
            maxOverScrollX: Int,
            maxOverScrollY: Int,
            isTouchEvent: Boolean,
            view: View?
        ): Boolean {
            return callbackClient.overScrollBy(
                deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                maxOverScrollX,
                maxOverScrollY,
                isTouchEvent,
                view
            )
        }

        override fun dispatchTouchEvent(event: MotionEvent?, view: View?): Boolean {
            return callbackClient.dispatchTouchEvent(event, view)
        }

        override fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int, view: View?) {
            callbackClient.onScrollChanged(l, t, oldL, oldT, view)
        }

        override fun onTouchEvent(event: MotionEvent?, view: View?): Boolean {
            return callbackClient.onTouchEvent(event, view)
        }
    }

    /**
     * Every forwarding method goes through this accessor. The first call from any of them builds
     * the view, even for simple queries such as getUrl or canGoBack.
     */
    private fun getTbsWebView() = webViewLazy.value

    /**
     * Reports only the flag set through setDestroyed; the smtt view is not asked.
     */
    override fun isDestroyed(): Boolean {
        return destroyed
    }

    /**
     * The only writer of the destroyed flag. executeJavaScript checks it both before posting and
     * again on the main thread.
     */
    override fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * Forwards to the smtt view. The name becomes visible to page scripts after the next page
     * load, as with the platform WebView.
     */
    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        getTbsWebView().addJavascriptInterface(obj, interfaceName)
    }

    /**
     * getInnerView() is cast to ViewGroup; if the smtt inner view is not a ViewGroup, this throws
     * ClassCastException.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        (getInnerView() as ViewGroup).addView(view, params)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        (getInnerView() as ViewGroup).addView(view, width, height)
    }

    override fun canGoBack(): Boolean {
        return getTbsWebView().canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return getTbsWebView().canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return getTbsWebView().canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return getTbsWebView().canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return getTbsWebView().canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return getTbsWebView().capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        getTbsWebView().clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        getTbsWebView().clearFormData()
    }

    override fun clearHistory() {
        getTbsWebView().clearHistory()
    }

    override fun clearSslPreferences() {
        getTbsWebView().clearSslPreferences()
    }

    override fun clearView() {
        getTbsWebView().clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList {
        // The smtt history list is converted to the android.webkit type by the
        // toWebBackForwardList extension, and the converted list is returned.
        return getTbsWebView().copyBackForwardList().toWebBackForwardList()
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return getTbsWebView().createPrintDocumentAdapter(documentName)
    }

    override fun destroy() {
        // Destroys the smtt view but leaves the destroyed flag unchanged, and the lazy keeps
        // returning the destroyed instance afterwards.
        getTbsWebView().destroy()
    }

    override fun documentHasImages(response: Message) {
        getTbsWebView().documentHasImages(response)
    }

    /**
     * Runs on the main thread, either directly or by posting to it. The result string reaches the
     * optional callback; when callback is null, the result is dropped.
     */
    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        // Checked on the calling thread first, so nothing is posted once the flag is set.
        if (isDestroyed()) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }
        // Comparing loopers tells whether the current thread is the main thread, where the smtt
        // view may be called directly.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            getTbsWebView().evaluateJavascript(script, EvaluateJsCallback(callback))
        } else {
            // Scripts from other threads are posted to the main handler, so their order of arrival
            // matches the order of posting.
            MainThreadHandler.getHandler().post {
                // Checked again because setDestroyed(true) may run between posting and execution,
                // and the view must not be used after that.
                if (isDestroyed()) {
                    FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
                    return@post
                }
                // Same forwarding as EvaluateJsCallback: the result, or null, goes to the optional
                // callback.
                getTbsWebView().evaluateJavascript(script, object : com.tencent.smtt.sdk.ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        callback?.onReceiveValue(value)
                    }
                })
            }
        }
    }

    override fun flingScroll(vx: Int, vy: Int) {
        getTbsWebView().flingScroll(vx, vy)
    }

    override fun freeMemory() {
        getTbsWebView().freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        // Returns the certificate of the current page, or null when there is none.
        return getTbsWebView().certificate
    }

    override fun getContentHeight(): Int {
        return getTbsWebView().contentHeight
    }

    override fun getFavicon(): Bitmap? {
        return getTbsWebView().favicon
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<out String>? {
        return getTbsWebView().getHttpAuthUsernamePassword(host, realm)
    }

    override fun getInnerView(): View {
        // The smtt view's inner rendering view, which touch forwarding and addToInnerView also
        // use. getWebView() instead returns the outer ScrollAwareWebView.
        return getTbsWebView().view
    }

    override fun getOriginalUrl(): String? {
        return getTbsWebView().originalUrl
    }

    override fun getProgress(): Int {
        return getTbsWebView().progress
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return getTbsWebView().rendererPriorityWaivedWhenNotVisible
    }

    override fun getRendererRequestedPriority(): Int {
        return getTbsWebView().rendererRequestedPriority
    }

    override fun getScale(): Float {
        return getTbsWebView().scale
    }

    override fun getSettings(): WebSettings {
        // The smtt settings are converted on each call, with the view passed along to
        // toWebSettings.
        return getTbsWebView().settings.toWebSettings(getTbsWebView())
    }

    override fun getTitle(): String? {
        return getTbsWebView().title
    }

    override fun getUrl(): String? {
        return getTbsWebView().url
    }

    override fun getVisibleTitleHeight(): Int {
        return getTbsWebView().visibleTitleHeight
    }

    override fun getWebChromeClient(): WebChromeClient? {
        // Returns the stored caller client, or null after setWebChromeClient(null).
        return webChromeClient
    }

    override fun getWebScrollX(): Int {
        return getTbsWebView().webScrollX
    }

    override fun getWebScrollY(): Int {
        return getTbsWebView().webScrollY
    }

    override fun getWebViewClient(): WebViewClient? {
        // Returns the stored caller client, or null if none was set or it was cleared.
        return webViewClient
    }

    override fun goBack() {
        getTbsWebView().goBack()
    }

    override fun goBackOrForward(steps: Int) {
        getTbsWebView().goBackOrForward(steps)
    }

    override fun goForward() {
        getTbsWebView().goForward()
    }

    override fun hitTestResult(): HitTestResult {
        // Copies the smtt hit test's type and extra into the program's HitTestResult, so callers
        // never hold the SDK object.
        return getTbsWebView().hitTestResult.run { HitTestResult(type, extra) }
    }

    override fun invokeZoomPicker() {
        getTbsWebView().invokeZoomPicker()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return getTbsWebView().isPrivateBrowsingEnabled
    }

    override fun isUseX5Core(): Boolean {
        // The X5 extension exists only when the X5 core is active, so its presence is the test for
        // the core in use.
        return getTbsWebView().x5WebViewExtension != null
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        // True from setWebViewShouldBeTouched(true) until the next ACTION_UP or ACTION_CANCEL seen
        // by ScrollAwareWebView.onTouchEvent.
        return webViewShouldBeTouched
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        getTbsWebView().loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        getTbsWebView().loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        // Passes the caller's header map to the smtt view together with the URL.
        getTbsWebView().loadUrl(url, additionalHttpHeaders)
    }

    override fun onPause() {
        getTbsWebView().onPause()
    }

    override fun onResume() {
        getTbsWebView().onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return getTbsWebView().overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return getTbsWebView().overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return getTbsWebView().pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return getTbsWebView().pageUp(top)
    }

    override fun pauseTimers() {
        getTbsWebView().pauseTimers()
    }

    /**
     * postUrl sends postData as the request body for the given URL.
     */
    override fun postUrl(url: String, postData: ByteArray) {
        getTbsWebView().postUrl(url, postData)
    }

    override fun reload() {
        getTbsWebView().reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        getTbsWebView().removeJavascriptInterface(interfaceName)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        getTbsWebView().requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        getTbsWebView().requestImageRef(msg)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList {
        // The saved smtt state is restored, and the resulting history is returned converted to the
        // android.webkit type.
        return getTbsWebView().restoreState(inState).toWebBackForwardList()
    }

    override fun resumeTimers() {
        getTbsWebView().resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        getTbsWebView().savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList {
        // Writes the state into outState and returns the smtt history converted by
        // toWebBackForwardList.
        return getTbsWebView().saveState(outState).toWebBackForwardList()
    }

    override fun saveWebArchive(filename: String) {
        getTbsWebView().saveWebArchive(filename)
    }

    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        // The caller's callback is wrapped so the smtt view can report the saved file's name
        // through its own callback type.
        getTbsWebView().saveWebArchive(basename, autoname, SaveArchiveCallback(callback))
    }

    override fun sendToPageJSBridge(
        event: String?,
        data: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        // No smtt-specific behaviour here; the call goes to IWebView's default implementation, and
        // the two sibling methods below do the same.
        super.sendToPageJSBridge(event, data, viewId, callback)
    }

    override fun sendToServiceJSBridge(
        event: String?,
        data: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToServiceJSBridge(event, data, viewId, callback)
    }

    override fun sendToWebJSBridge(
        event: String?,
        data: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToWebJSBridge(event, data, viewId, callback)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        // Passes the certificate to the smtt view's certificate property setter.
        getTbsWebView().certificate = certificate
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        // Wraps even a null listener, so the smtt view always holds a non-null listener that does
        // nothing when the caller passed null.
        getTbsWebView().setDownloadListener(DownloadListenerWrapper(listener))
    }

    /**
     * Adapts the smtt download callback to android.webkit.DownloadListener; all five download
     * details pass through unchanged.
     */
    private class DownloadListenerWrapper(private val listener: DownloadListener?) : com.tencent.smtt.sdk.DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        getTbsWebView().setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        getTbsWebView().setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        getTbsWebView().setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        getTbsWebView().setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        getTbsWebView().setNetworkAvailable(networkUp)
    }

    override fun setOnScrollListener(listener: IWebView.ScrollListener?) {
        // Read by ScrollAwareWebView.onScrollChanged on each scroll.
        this.scrollListener = listener
    }

    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        // Like setDownloadListener, null is wrapped too, so the smtt view gets a listener that
        // ignores pictures.
        getTbsWebView().setPictureListener(PictureListenerWrapper(listener))
    }

    private class PictureListenerWrapper(private val listener: android.webkit.WebView.PictureListener?) : com.tencent.smtt.sdk.WebView.PictureListener {
        override fun onNewPicture(view: com.tencent.smtt.sdk.WebView?, picture: Picture?) {
            // The view argument is always null, because the smtt view is not an
            // android.webkit.WebView; listeners must rely only on the picture.
            listener?.onNewPicture(null, picture)
        }
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        getTbsWebView().setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarEnabled(horizontalScrollBarEnable: Boolean, verticalScrollBarEnable: Boolean) {
        // Applies to the outer view first, so the platform scroll bar flags are set even when no
        // X5 extension exists.
        getWebView().let {
            it.isHorizontalScrollBarEnabled = horizontalScrollBarEnable
            it.isVerticalScrollBarEnabled = verticalScrollBarEnable
        }
        val ix5WebViewExtension = getTbsWebView().x5WebViewExtension
        // Without the X5 extension, the platform flags set above are the only effect, and the
        // method stops here.
        if (getTbsWebView().x5WebViewExtension == null) {
            FLog.d(TAG, "setScrollBarEnabled ix5WebViewExtension is null")
            return
        }

        // The X5 core's own scroll bars are toggled separately from the platform ones.
        ix5WebViewExtension.apply {
            setHorizontalScrollBarEnabled(horizontalScrollBarEnable)
            setVerticalScrollBarEnabled(verticalScrollBarEnable)

            // Passing null clears the track drawables of both scroll bars.
            setHorizontalTrackDrawable(null)
            setVerticalTrackDrawable(null)
        }
    }

    override fun setScrollBarStyle(style: Int) {
        // Forwards the style to the smtt view's scrollBarStyle property.
        getTbsWebView().scrollBarStyle = style
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        getTbsWebView().setVerticalScrollbarOverlay(overlay)
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        // Stored before the adapter is installed, so getWebChromeClient already returns the new
        // client when the SDK first calls back.
        this.webChromeClient = client
        // A null client installs a null chrome client on the smtt view. Otherwise an anonymous
        // adapter converts each SDK callback to the caller's android-style client and passes this
        // adapter as the view.
        getTbsWebView().setWebChromeClient(
            if (client == null) null else object : com.tencent.smtt.sdk.WebChromeClient() {
                override fun getDefaultVideoPoster(): Bitmap? {
                    return client.getDefaultVideoPoster()
                }

                override fun getVideoLoadingProgressView(): View? {
                    return client.getVideoLoadingProgressView()
                }

                override fun getVisitedHistory(callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) {
                    // The SDK callback is wrapped so the caller can answer with an
                    // android.webkit.ValueCallback.
                    client.getVisitedHistory(StringArrayCallbackWrapper(callback))
                }

                override fun onCloseWindow(view: com.tencent.smtt.sdk.WebView) {
                    // The caller is handed this adapter, not the smtt view, so it can act through
                    // IWebView; every view-carrying callback below does the same.
                    client.onCloseWindow(this@TbsWebViewImpl)
                }

                override fun onConsoleMessage(consoleMessage: com.tencent.smtt.export.external.interfaces.ConsoleMessage): Boolean {
                    // Builds an android.webkit.ConsoleMessage from the smtt message text, source,
                    // line and level.
                    return client.onConsoleMessage(
                        android.webkit.ConsoleMessage(
                            consoleMessage.message(),
                            consoleMessage.sourceId(),
                            consoleMessage.lineNumber(),
                            consoleMessage.messageLevel()?.let {
                                // Levels map one to one by name; for example, WARNING becomes
                                // android WARNING. A null level has no mapping and throws
                                // NoWhenBranchMatchedException.
                                when (it) {
                                    com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.DEBUG -> android.webkit.ConsoleMessage.MessageLevel.DEBUG
                                    com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.LOG -> android.webkit.ConsoleMessage.MessageLevel.LOG
                                    com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.WARNING -> android.webkit.ConsoleMessage.MessageLevel.WARNING
                                    com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.TIP -> android.webkit.ConsoleMessage.MessageLevel.TIP
                                    com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.ERROR -> android.webkit.ConsoleMessage.MessageLevel.ERROR
                                }
                            } ?: throw NoWhenBranchMatchedException()
                        )
                    )
                }

                override fun onCreateWindow(
                    view: com.tencent.smtt.sdk.WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
                ): Boolean {
                    // resultMsg passes through untouched, so the caller completes new-window
                    // creation with the same Message the SDK gave.
                    return client.onCreateWindow(this@TbsWebViewImpl, isDialog, isUserGesture, resultMsg)
                }

                override fun onExceededDatabaseQuota(
                    url: String?,
                    databaseIdentifier: String?,
                    quota: Long,
                    estimatedDatabaseSize: Long,
                    totalQuota: Long,
                    quotaUpdater: WebStorage.QuotaUpdater
                ) {
                    // The SDK quota updater is wrapped so the caller can answer through the
                    // android.webkit interface.
                    client.onExceededDatabaseQuota(
                        url,
                        databaseIdentifier,
                        quota,
                        estimatedDatabaseSize,
                        totalQuota,
                        QuotaUpdaterWrapper(quotaUpdater)
                    )
                }

                override fun onGeolocationPermissionsHidePrompt() {
                    client.onGeolocationPermissionsHidePrompt()
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissionsCallback
                ) {
                    // The caller's invoke(origin, allow, retain) answer goes straight back to the
                    // SDK callback.
                    client.onGeolocationPermissionsShowPrompt(origin, GeolocationCallbackWrapper(callback))
                }

                override fun onHideCustomView() {
                    client.onHideCustomView()
                }

                override fun onJsAlert(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    message: String?,
                    result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    // The JS result is converted by toJsResult, so the caller's confirm or cancel
                    // reaches the page's pending dialog.
                    return client.onJsAlert(this@TbsWebViewImpl, url, message, result.toJsResult())
                }

                override fun onJsBeforeUnload(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    message: String?,
                    result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    return client.onJsBeforeUnload(this@TbsWebViewImpl, url, message, result.toJsResult())
                }

                override fun onJsConfirm(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    message: String?,
                    result: com.tencent.smtt.export.external.interfaces.JsResult
                ): Boolean {
                    return client.onJsConfirm(this@TbsWebViewImpl, url, message, result.toJsResult())
                }

                override fun onJsPrompt(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: com.tencent.smtt.export.external.interfaces.JsPromptResult
                ): Boolean {
                    // toJsPromptResult carries the caller's entered value or cancel back to the
                    // page's prompt.
                    return client.onJsPrompt(this@TbsWebViewImpl, url, message, defaultValue, result.toJsPromptResult())
                }

                override fun onJsTimeout(): Boolean {
                    return client.onJsTimeout()
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // The caller can grant or deny through the wrapper, and both answers go to the
                    // SDK request.
                    client.onPermissionRequest(PermissionRequestWrapper(request))
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    // Cancellation is delivered with its own wrapper type, which forwards the same
                    // four members as PermissionRequestWrapper.
                    client.onPermissionRequestCanceled(PermissionRequestCanceledWrapper(request))
                }

                override fun onProgressChanged(view: com.tencent.smtt.sdk.WebView, newProgress: Int) {
                    client.onProgressChanged(this@TbsWebViewImpl, newProgress)
                }

                override fun onReceivedIcon(view: com.tencent.smtt.sdk.WebView, icon: Bitmap) {
                    client.onReceivedIcon(this@TbsWebViewImpl, icon)
                }

                override fun onReceivedTitle(view: com.tencent.smtt.sdk.WebView, title: String) {
                    client.onReceivedTitle(this@TbsWebViewImpl, title)
                }

                override fun onReceivedTouchIconUrl(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String,
                    precomposed: Boolean
                ) {
                    client.onReceivedTouchIconUrl(this@TbsWebViewImpl, url, precomposed)
                }

                override fun onRequestFocus(view: com.tencent.smtt.sdk.WebView) {
                    client.onRequestFocus(this@TbsWebViewImpl)
                }

                override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
                    // The caller's onCustomViewHidden call reaches the SDK callback through the
                    // wrapper.
                    client.onShowCustomView(view, CustomViewCallbackWrapper(callback))
                }

                override fun onShowCustomView(
                    view: View,
                    requestedOrientation: Int,
                    callback: IX5WebChromeClient.CustomViewCallback
                ) {
                    // The requested orientation is passed through as given, next to the wrapped
                    // callback.
                    client.onShowCustomView(view, requestedOrientation, CustomViewIntCallbackWrapper(callback))
                }

                override fun onShowFileChooser(
                    webView: com.tencent.smtt.sdk.WebView,
                    filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>,
                    fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams
                ): Boolean {
                    // Both the path callback and the params are wrapped, and the caller's Boolean
                    // answer tells the SDK whether the chooser was handled.
                    return client.onShowFileChooser(
                        this@TbsWebViewImpl,
                        FileChooserCallbackWrapper(filePathCallback),
                        FileChooserParamsWrapper(fileChooserParams)
                    )
                }

                override fun openFileChooser(
                    uploadMsg: com.tencent.smtt.sdk.ValueCallback<Uri>,
                    acceptType: String,
                    capture: String
                ) {
                    // The older single-file chooser entry point; the chosen Uri goes back through
                    // UriCallbackWrapper.
                    client.openFileChooser(UriCallbackWrapper(uploadMsg), acceptType, capture)
                }
            }
        )
    }

    override fun setWebViewClient(client: WebViewClient?) {
        // When clearing, the smtt view is reset first and then the stored client is set to null.
        if (client == null) {
            getTbsWebView().setWebViewClient(null)
            this.webViewClient = client
        } else {
            // An anonymous adapter converts each SDK callback into the caller's android-style
            // client. Request, response and error objects are converted or wrapped, and this
            // adapter is passed as the view.
            getTbsWebView().setWebViewClient(object : com.tencent.smtt.sdk.WebViewClient() {
                override fun doUpdateVisitedHistory(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    isReload: Boolean
                ) {
                    client.doUpdateVisitedHistory(this@TbsWebViewImpl, url, isReload)
                }

                override fun onFormResubmission(
                    view: com.tencent.smtt.sdk.WebView,
                    dontResend: Message,
                    resend: Message?
                ) {
                    client.onFormResubmission(this@TbsWebViewImpl, dontResend, resend)
                }

                override fun onLoadResource(view: com.tencent.smtt.sdk.WebView, url: String?) {
                    client.onLoadResource(this@TbsWebViewImpl, url)
                }

                override fun onPageCommitVisible(view: com.tencent.smtt.sdk.WebView, url: String?) {
                    client.onPageCommitVisible(this@TbsWebViewImpl, url)
                }

                override fun onPageFinished(view: com.tencent.smtt.sdk.WebView, url: String?) {
                    client.onPageFinished(this@TbsWebViewImpl, url)
                }

                override fun onPageStarted(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    client.onPageStarted(this@TbsWebViewImpl, url, favicon)
                }

                override fun onReceivedClientCertRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    request: ClientCertRequest
                ) {
                    client.onReceivedClientCertRequest(this@TbsWebViewImpl, ClientCertRequestWrapper(request))
                }

                override fun onReceivedError(
                    view: com.tencent.smtt.sdk.WebView,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    // The older error callback passes the code, description and failing URL
                    // through unchanged.
                    client.onReceivedError(this@TbsWebViewImpl, errorCode, description, failingUrl)
                }

                override fun onReceivedError(
                    view: com.tencent.smtt.sdk.WebView,
                    request: WebResourceRequest,
                    error: com.tencent.smtt.export.external.interfaces.WebResourceError?
                ) {
                    // The request is converted by toWebResourceRequest, and the error is wrapped;
                    // a null error shows up as code 0 with a null description.
                    client.onReceivedError(
                        this@TbsWebViewImpl,
                        request.toWebResourceRequest(),
                        WebResourceErrorWrapper(error)
                    )
                }

                override fun onReceivedHttpAuthRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?,
                    host: String?,
                    realm: String?
                ) {
                    // A null SDK handler is still wrapped, so the caller's cancel or proceed calls
                    // do nothing instead of failing.
                    client.onReceivedHttpAuthRequest(this@TbsWebViewImpl, HttpAuthHandlerWrapper(handler), host, realm)
                }

                override fun onReceivedHttpError(
                    webView: com.tencent.smtt.sdk.WebView,
                    request: WebResourceRequest,
                    errorResponse: com.tencent.smtt.export.external.interfaces.WebResourceResponse
                ) {
                    // Any exception from the conversions or the caller's handler is printed and
                    // swallowed, so an HTTP error report never throws back into the SDK.
                    try {
                        client.onReceivedHttpError(
                            this@TbsWebViewImpl,
                            request.toWebResourceRequest(),
                            errorResponse.toWebResourceResponse()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onReceivedLoginRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    realm: String?,
                    account: String?,
                    args: String?
                ) {
                    client.onReceivedLoginRequest(this@TbsWebViewImpl, realm, account, args)
                }

                override fun onReceivedSslError(
                    view: com.tencent.smtt.sdk.WebView,
                    handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?,
                    error: SslError
                ) {
                    // A new android.net.http.SslError is built from the primary error, certificate
                    // and URL; the caller's proceed or cancel goes to the SDK handler.
                    client.onReceivedSslError(
                        this@TbsWebViewImpl,
                        SslErrorHandlerWrapper(handler),
                        android.net.http.SslError(error.primaryError, error.certificate, error.url)
                    )
                }

                override fun onRenderProcessGone(
                    view: com.tencent.smtt.sdk.WebView,
                    detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?
                ): Boolean {
                    // The caller's Boolean answer is returned to the SDK. A null detail is wrapped
                    // too, and it reports didCrash false.
                    return client.onRenderProcessGone(this@TbsWebViewImpl, RenderProcessGoneDetailWrapper(detail))
                }

                override fun onScaleChanged(
                    view: com.tencent.smtt.sdk.WebView,
                    oldScale: Float,
                    newScale: Float
                ) {
                    client.onScaleChanged(this@TbsWebViewImpl, oldScale, newScale)
                }

                override fun onTooManyRedirects(
                    view: com.tencent.smtt.sdk.WebView,
                    cancelMsg: Message?,
                    continueMsg: Message?
                ) {
                    client.onTooManyRedirects(this@TbsWebViewImpl, cancelMsg, continueMsg)
                }

                override fun onUnhandledKeyEvent(view: com.tencent.smtt.sdk.WebView, event: KeyEvent?) {
                    client.onUnhandledKeyEvent(this@TbsWebViewImpl, event)
                }

                override fun shouldInterceptRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    url: String?
                ): com.tencent.smtt.export.external.interfaces.WebResourceResponse? {
                    // A null from the caller stays null, so the smtt view loads the resource
                    // itself; a non-null response is converted to the SDK type.
                    return client.shouldInterceptRequest(this@TbsWebViewImpl, url)
                        ?.toWebResourceResponse()
                }

                override fun shouldInterceptRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    webResourceRequest: WebResourceRequest
                ): com.tencent.smtt.export.external.interfaces.WebResourceResponse? {
                    // Same null rule as the URL-only variant, after converting the request by
                    // toWebResourceRequest.
                    return client.shouldInterceptRequest(this@TbsWebViewImpl, webResourceRequest.toWebResourceRequest())
                        ?.toWebResourceResponse()
                }

                override fun shouldInterceptRequest(
                    view: com.tencent.smtt.sdk.WebView,
                    webResourceRequest: WebResourceRequest,
                    bundle: Bundle?
                ): com.tencent.smtt.export.external.interfaces.WebResourceResponse? {
                    // The bundle passes through unchanged together with the converted request.
                    return client.shouldInterceptRequest(
                        this@TbsWebViewImpl,
                        webResourceRequest.toWebResourceRequest(),
                        bundle
                    )?.toWebResourceResponse()
                }

                override fun shouldOverrideKeyEvent(view: com.tencent.smtt.sdk.WebView, event: KeyEvent?): Boolean {
                    return client.shouldOverrideKeyEvent(this@TbsWebViewImpl, event)
                }

                override fun shouldOverrideUrlLoading(view: com.tencent.smtt.sdk.WebView, url: String?): Boolean {
                    // The caller's Boolean decides whether the smtt view skips the load.
                    return client.shouldOverrideUrlLoading(this@TbsWebViewImpl, url)
                }

                override fun shouldOverrideUrlLoading(
                    webView: com.tencent.smtt.sdk.WebView,
                    webResourceRequest: WebResourceRequest
                ): Boolean {
                    return client.shouldOverrideUrlLoading(
                        this@TbsWebViewImpl,
                        webResourceRequest.toWebResourceRequest()
                    )
                }
            })
            // Stored only after the adapter is installed, so getWebViewClient returns the new
            // client once this method returns.
            this.webViewClient = client
        }
    }

    /**
     * Exposes an SDK client-certificate request as android.webkit.ClientCertRequest. The caller's
     * choice of proceed, ignore or cancel reaches the SDK request.
     */
    private class ClientCertRequestWrapper(private val request: ClientCertRequest) : android.webkit.ClientCertRequest() {
        override fun cancel() {
            request.cancel()
        }

        override fun getHost(): String {
            return request.host
        }

        override fun getKeyTypes(): Array<String>? {
            return request.keyTypes
        }

        override fun getPort(): Int {
            return request.port
        }

        override fun getPrincipals(): Array<Principal>? {
            return request.principals
        }

        override fun ignore() {
            request.ignore()
        }

        override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {
            // The key and chain are passed on as given, nulls included.
            request.proceed(privateKey, chain)
        }
    }

    /**
     * Setting true makes ScrollAwareWebView intercept and forward the touch events that follow,
     * until the next ACTION_UP or ACTION_CANCEL.
     */
    override fun setWebViewShouldBeTouched(touched: Boolean) {
        this.webViewShouldBeTouched = touched
    }

    override fun stopLoading() {
        getTbsWebView().stopLoading()
    }

    override fun zoomIn(): Boolean {
        return getTbsWebView().zoomIn()
    }

    override fun zoomOut(): Boolean {
        return getTbsWebView().zoomOut()
    }

    override fun getWebView(): View {
        // The outer ScrollAwareWebView, as opposed to getInnerView(), which returns its inner
        // view.
        return getTbsWebView()
    }

    override fun loadUrl(url: String) {
        getTbsWebView().loadUrl(url)
    }

    override fun isTbsWebView(): Boolean {
        // Always true for this implementation, whichever core is active; use isUseX5Core to tell
        // the cores apart.
        return true
    }

    /**
     * Carries evaluateJavascript results from the SDK callback type to the optional android.webkit
     * callback; when there is no callback, the results are dropped.
     */
    private class EvaluateJsCallback(private val callback: ValueCallback<String>?) :
        com.tencent.smtt.sdk.ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }

    /**
     * The callback is required here, and every saved-archive result is passed on, null included.
     */
    private class SaveArchiveCallback(private val callback: ValueCallback<String>) :
        com.tencent.smtt.sdk.ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback.onReceiveValue(value)
        }
    }

    /**
     * Works in the opposite direction to the callbacks above: the caller answers through
     * android.webkit, and the answer reaches the SDK.
     */
    private class StringArrayCallbackWrapper(
        private val callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>
    ) : android.webkit.ValueCallback<Array<String>> {
        override fun onReceiveValue(value: Array<String>?) {
            callback.onReceiveValue(value)
        }
    }

    /**
     * Forwards the caller's new quota value to the SDK's updater unchanged.
     */
    private class QuotaUpdaterWrapper(
        private val quotaUpdater: WebStorage.QuotaUpdater
    ) : android.webkit.WebStorage.QuotaUpdater {
        override fun updateQuota(newQuota: Long) {
            quotaUpdater.updateQuota(newQuota)
        }
    }

    /**
     * The caller's selected Uri, or null, goes back to the SDK's single-file callback.
     */
    private class UriCallbackWrapper(
        private val callback: com.tencent.smtt.sdk.ValueCallback<Uri>
    ) : android.webkit.ValueCallback<Uri> {
        override fun onReceiveValue(p0: Uri?) {
            callback.onReceiveValue(p0)
        }
    }

    /**
     * Presents the SDK's file chooser parameters through the android.webkit API. Each member reads
     * the matching SDK property, and createIntent builds the Intent from them.
     */
    private class FileChooserParamsWrapper(
        private val fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams
    ) : android.webkit.WebChromeClient.FileChooserParams() {
        override fun getMode(): Int {
            return fileChooserParams.mode
        }

        override fun getAcceptTypes(): Array<out String> {
            return fileChooserParams.acceptTypes
        }

        override fun isCaptureEnabled(): Boolean {
            return fileChooserParams.isCaptureEnabled
        }

        override fun getTitle(): CharSequence? {
            return fileChooserParams.title
        }

        override fun getFilenameHint(): String? {
            return fileChooserParams.filenameHint
        }

        override fun createIntent(): Intent {
            return fileChooserParams.createIntent()
        }
    }

    /**
     * Delivers the caller's chosen Uris, or null, to the SDK's multi-file callback.
     */
    private class FileChooserCallbackWrapper(
        private val filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>
    ) : android.webkit.ValueCallback<Array<Uri>> {
        override fun onReceiveValue(p0: Array<Uri>?) {
            filePathCallback.onReceiveValue(p0)
        }
    }

    /**
     * Used for the show-custom-view callback that carries an orientation, and forwards
     * onCustomViewHidden to the SDK.
     */
    private class CustomViewIntCallbackWrapper(
        private val callback: IX5WebChromeClient.CustomViewCallback
    ) : android.webkit.WebChromeClient.CustomViewCallback {
        override fun onCustomViewHidden() {
            callback.onCustomViewHidden()
        }
    }

    /**
     * Used for the show-custom-view callback without an orientation, and forwards
     * onCustomViewHidden to the SDK.
     */
    private class CustomViewCallbackWrapper(
        private val callback: IX5WebChromeClient.CustomViewCallback
    ) : android.webkit.WebChromeClient.CustomViewCallback {
        override fun onCustomViewHidden() {
            callback.onCustomViewHidden()
        }
    }

    /**
     * Wraps the request passed to onPermissionRequestCanceled. Each member reads from or acts on
     * the SDK request directly.
     */
    private class PermissionRequestCanceledWrapper(
        private val permissionRequest: PermissionRequest
    ) : android.webkit.PermissionRequest() {
        override fun deny() {
            permissionRequest.deny()
        }

        override fun getOrigin(): Uri {
            return permissionRequest.origin
        }

        override fun getResources(): Array<out String> {
            return permissionRequest.resources
        }

        override fun grant(p0: Array<out String>?) {
            // The granted resource list, or null, is passed to the SDK request unchanged.
            permissionRequest.grant(p0)
        }
    }

    /**
     * Wraps a live permission request, so the caller's grant or deny decides it in the SDK.
     */
    private class PermissionRequestWrapper(
        private val permissionRequest: PermissionRequest
    ) : android.webkit.PermissionRequest() {
        override fun deny() {
            permissionRequest.deny()
        }

        override fun getOrigin(): Uri {
            return permissionRequest.origin
        }

        override fun getResources(): Array<out String> {
            return permissionRequest.resources
        }

        override fun grant(p0: Array<out String>?) {
            permissionRequest.grant(p0)
        }
    }

    /**
     * The origin, the allow decision and the retain decision reach the SDK callback unchanged.
     */
    private class GeolocationCallbackWrapper(
        private val callback: GeolocationPermissionsCallback
    ) : android.webkit.GeolocationPermissions.Callback {
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
            callback.invoke(origin, allow, retain)
        }
    }

    /**
     * Accepts a null SDK handler; cancel and proceed then do nothing.
     */
    private class SslErrorHandlerWrapper(
        private val handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?
    ) : SslErrorHandler {
        override fun cancel() {
            handler?.cancel()
        }

        override fun proceed() {
            handler?.proceed()
        }
    }

    /**
     * A null SDK handler makes cancel and proceed do nothing.
     */
    private class HttpAuthHandlerWrapper(
        private val handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?
    ) : HttpAuthHandler {
        override fun cancel() {
            handler?.cancel()
        }

        override fun proceed(username: String, password: String) {
            handler?.proceed(username, password)
        }

        override fun useHttpAuthUsernamePassword(): Boolean {
            // Without a handler, the answer is false.
            return handler?.useHttpAuthUsernamePassword() ?: false
        }
    }

    /**
     * A null SDK error yields a null description and error code 0.
     */
    private class WebResourceErrorWrapper(private val error: com.tencent.smtt.export.external.interfaces.WebResourceError?) :
        WebResourceError() {
        override fun getDescription(): CharSequence? {
            return error?.description
        }

        override fun getErrorCode(): Int {
            return error?.errorCode ?: 0
        }
    }

    /**
     * Implements the program's RenderProcessGoneDetail; a null SDK detail reports didCrash false.
     */
    private class RenderProcessGoneDetailWrapper(private val detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?) :
        WebViewClient.RenderProcessGoneDetail {
        override fun didCrash(): Boolean {
            return detail?.didCrash() ?: false
        }
    }

    companion object {
        /**
         * Log tag used by executeJavaScript and setScrollBarEnabled.
         */
        private const val TAG = "TbsWebView"
    }
}
