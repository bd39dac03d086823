/*
 * Wraps a web engine in a FrameLayout and exposes it as IWebView by passing each interface call to
 * one inner IWebView. WebViewFactory builds that inner engine, and TbsChecker, the app config and
 * the optional app info decide whether it uses X5. Construction builds the delegate first. The
 * init block then adds the delegate's view to this frame at full size and, in debug mode, turns on
 * content debugging. The companion object holds process-wide settings that choose the X5 or the
 * system engine on each call.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The default delegate argument is evaluated before the FrameLayout body runs. A caller may pass
 * its own IWebView to skip the factory. For example, a config with TBS not disabled and a null
 * finAppInfo gives canUseTbsWithX5(context, false, null), so the result depends only on class
 * availability and the TBS version.
 */
@SuppressLint("ViewConstructor")
abstract class WebView(
    context: Context,
    finAppConfig: FinAppConfig,
    val forShowComponent: Boolean,
    val finAppInfo: FinAppInfo?,
    private val webView: IWebView =
        WebViewFactory.create(
            context,
            TbsChecker.canUseTbsWithX5(context, finAppConfig.isDisableTbs(), finAppInfo?.isDisableTbs()),
            finAppConfig, forShowComponent, finAppInfo
        )
) : FrameLayout(context), IWebView {

    /**
     * State here is shared by every instance in the process, not held per view.
     */
    companion object {
        /**
         * Null until the first call, so the first call to setDebuggingEnabled always reaches an
         * engine.
         */
        private var setDebuggingEnabled: Boolean? = null

        /**
         * Uses the system engine when forced or when the X5 class is missing. Otherwise it tries
         * X5 first. The platform call only succeeds before any WebView has been created in the
         * process.
         */
        fun setDataDirectorySuffix(forceSystem: Boolean, suffix: String) {
            if (forceSystem || !TbsChecker.isTbsAvailable()) {
                android.webkit.WebView.setDataDirectorySuffix(suffix)
            } else try {
                com.tencent.smtt.sdk.WebView.setDataDirectorySuffix(suffix)
            } catch (e: Exception) {
                FLog.w("WebView", "setDataDirectorySuffix error", e)
                android.webkit.WebView.setDataDirectorySuffix(suffix)
            }
        }

        /**
         * Skips the engine call when the value equals the last one applied. For example, true then
         * true makes one engine call, while true then false makes two. The engine is chosen by
         * class availability alone, not by canUseTbsWithX5.
         */
        fun setDebuggingEnabled(enabled: Boolean) {
            val curEnabled = setDebuggingEnabled
            if (curEnabled != null && curEnabled == enabled) {
                return
            }
            // Stored before the engine call, so any later call with the same value returns early.
            setDebuggingEnabled = enabled
            if (TbsChecker.isTbsAvailable()) {
                com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(enabled)
            } else {
                android.webkit.WebView.setWebContentsDebuggingEnabled(enabled)
            }
        }
    }

    /**
     * Kotlin sets constructor properties before init blocks run, so the delegate already exists
     * here. Debugging is only ever switched on from this block, never off.
     */
    init {
        initWebView()
        if (finAppConfig.isDebugMode) {
            setDebuggingEnabled(true)
        }
    }

    /**
     * The delegate's own view becomes the single child, filling this frame in both directions.
     */
    private fun initWebView() {
        addView(getWebView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Adds the view through the delegate, not to this frame's children.
     */
    override fun addToInnerView(view: View, width: Int, height: Int) {
        webView.addToInnerView(view, width, height)
    }

    override fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    override fun saveWebArchive(filename: String) {
        webView.saveWebArchive(filename)
    }

    override fun setScrollBarStyle(style: Int) {
        webView.setScrollBarStyle(style)
    }

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        webView.addToInnerView(view, params)
    }

    override fun loadUrl(url: String, extraHeaders: MutableMap<String, String>) {
        webView.loadUrl(url, extraHeaders)
    }

    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        webView.saveWebArchive(basename, autoname, callback)
    }

    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        webView.addJavascriptInterface(obj, interfaceName)
    }

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return webView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return webView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return webView.canZoomOut()
    }

    /**
     * The delegate decides how the picture is captured.
     */
    override fun capturePicture(): Picture {
        return webView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        webView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        webView.clearFormData()
    }

    override fun clearHistory() {
        webView.clearHistory()
    }

    override fun clearSslPreferences() {
        webView.clearSslPreferences()
    }

    override fun clearView() {
        webView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList {
        return webView.copyBackForwardList()
    }

    override fun createPrintDocumentAdapter(name: String): Any {
        return webView.createPrintDocumentAdapter(name)
    }

    /**
     * Only the delegate is destroyed. This frame still holds the delegate's view as a child
     * afterwards.
     */
    override fun destroy() {
        webView.destroy()
    }

    override fun documentHasImages(response: Message) {
        webView.documentHasImages(response)
    }

    /**
     * The callback may be null. When one is given, the delegate supplies the script result to it
     * as a string.
     */
    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        webView.executeJavaScript(script, callback)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        webView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        webView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return webView.getCertificate()
    }

    override fun getContentHeight(): Int {
        return webView.getContentHeight()
    }

    override fun getFavicon(): Bitmap? {
        return webView.getFavicon()
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return webView.getHttpAuthUsernamePassword(host, realm)
    }

    /**
     * The inner view comes from the delegate and can differ from the object returned by
     * getWebView.
     */
    override fun getInnerView(): View {
        return webView.getInnerView()
    }

    override fun getOriginalUrl(): String? {
        return webView.getOriginalUrl()
    }

    override fun getProgress(): Int {
        return webView.getProgress()
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return webView.getRendererPriorityWaivedWhenNotVisible()
    }

    override fun getRendererRequestedPriority(): Int {
        return webView.getRendererRequestedPriority()
    }

    override fun getScale(): Float {
        return webView.getScale()
    }

    override fun getSettings(): WebSettings {
        return webView.getSettings()
    }

    override fun getTitle(): String? {
        return webView.getTitle()
    }

    override fun getUrl(): String? {
        return webView.getUrl()
    }

    override fun getViewId(): Int {
        return webView.getViewId()
    }

    override fun getVisibleTitleHeight(): Int {
        return webView.getVisibleTitleHeight()
    }

    /**
     * Returns the client last stored in the delegate, or null if none is set.
     */
    override fun getWebChromeClient(): WebChromeClient? {
        return webView.getWebChromeClient()
    }

    override fun getWebScrollX(): Int {
        return webView.getWebScrollX()
    }

    override fun getWebScrollY(): Int {
        return webView.getWebScrollY()
    }

    /**
     * Returns the same view that initWebView added to this frame.
     */
    override fun getWebView(): View {
        return webView.getWebView()
    }

    override fun getWebViewClient(): WebViewClient? {
        return webView.getWebViewClient()
    }

    override fun goBack() {
        webView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        webView.goBackOrForward(steps)
    }

    override fun goForward() {
        webView.goForward()
    }

    /**
     * The result is the HitTestResult data class, so callers see one type for either engine.
     */
    override fun hitTestResult(): HitTestResult {
        return webView.hitTestResult()
    }

    override fun invokeZoomPicker() {
        webView.invokeZoomPicker()
    }

    override fun isDestroyed(): Boolean {
        return webView.isDestroyed()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return webView.isPrivateBrowsingEnabled()
    }

    /**
     * This flag and isUseX5Core report the engine choice fixed when the delegate was built.
     */
    override fun isTbsWebView(): Boolean {
        return webView.isTbsWebView()
    }

    override fun isUseX5Core(): Boolean {
        return webView.isUseX5Core()
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webView.isWebViewShouldBeTouched()
    }

    /**
     * mimeType and encoding may be null and are passed to the delegate unchanged.
     */
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        webView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, syncId: String?) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, syncId)
    }

    override fun onPause() {
        webView.onPause()
    }

    override fun onResume() {
        webView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return webView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return webView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return webView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return webView.pageUp(top)
    }

    override fun pauseTimers() {
        webView.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        webView.postUrl(url, postData)
    }

    override fun reload() {
        webView.reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        webView.removeJavascriptInterface(interfaceName)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        webView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        webView.requestImageRef(msg)
    }

    /**
     * This call and saveState return null when the delegate has no history list to give back.
     */
    override fun restoreState(inState: Bundle): WebBackForwardList? {
        return webView.restoreState(inState)
    }

    override fun resumeTimers() {
        webView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        webView.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList? {
        return webView.saveState(outState)
    }

    /**
     * sendToPageJSBridge, sendToServiceJSBridge and sendToWebJSBridge share one signature and
     * differ only in the delegate method they reach. Every argument, including nulls, is forwarded
     * as is.
     */
    override fun sendToPageJSBridge(service: String?, callbackID: String?, viewId: Int?, onResult: ValueCallback<String>?) {
        webView.sendToPageJSBridge(service, callbackID, viewId, onResult)
    }

    override fun sendToServiceJSBridge(service: String?, callbackID: String?, viewId: Int?, onResult: ValueCallback<String>?) {
        webView.sendToServiceJSBridge(service, callbackID, viewId, onResult)
    }

    override fun sendToWebJSBridge(service: String?, callbackID: String?, viewId: Int?, onResult: ValueCallback<String>?) {
        webView.sendToWebJSBridge(service, callbackID, viewId, onResult)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        webView.setCertificate(certificate)
    }

    /**
     * The flag is kept by the delegate, and isDestroyed reads it back from there. destroy does not
     * call this method itself.
     */
    override fun setDestroyed(isDestroyed: Boolean) {
        webView.setDestroyed(isDestroyed)
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        webView.setDownloadListener(listener)
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        webView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    /**
     * The scale is a percentage. For example, 100 asks for the page at its normal size.
     */
    override fun setInitialScale(scaleInPercent: Int) {
        webView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        webView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        webView.setNetworkAvailable(networkUp)
    }

    override fun setOnScrollListener(listener: IWebView.ScrollListener?) {
        webView.setOnScrollListener(listener)
    }

    /**
     * Takes the platform's listener type even when the delegate runs X5.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        webView.setPictureListener(listener)
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        webView.setScrollBarEnabled(horizontal, vertical)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        webView.setVerticalScrollbarOverlay(overlay)
    }

    /**
     * Takes this package's client types rather than the platform ones. The matching getters return
     * whatever was last set here.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        webView.setWebChromeClient(client)
    }

    override fun setWebViewClient(client: WebViewClient?) {
        webView.setWebViewClient(client)
    }

    override fun setWebViewShouldBeTouched(touched: Boolean) {
        webView.setWebViewShouldBeTouched(touched)
    }

    /**
     * Like every override in this class, stopLoading adds no logic of its own before or after the
     * delegate call.
     */
    override fun stopLoading() {
        webView.stopLoading()
    }

    override fun zoomIn(): Boolean {
        return webView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return webView.zoomOut()
    }
}
