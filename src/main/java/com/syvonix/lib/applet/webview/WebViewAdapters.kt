/*
 * Adapts objects from the X5 web engine (the com.tencent.smtt SDK) to android.webkit types, or for
 * JS dialog results to this package's JsResult types, and turns platform responses back into X5
 * responses, so callers can drive an X5 WebView through the platform API. History lists and items,
 * settings, requests and dialog results become anonymous wrappers that hold the X5 object and
 * forward each call as it is made. Responses instead get a new object built from the source's
 * fields at conversion time. The settings wrapper translates enums between the libraries, returns
 * fixed values for four getters, ignores two setters and keeps six hidden properties in its own
 * fields.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebBackForwardList
import android.webkit.WebHistoryItem
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings

/**
 * Each getter queries the X5 list at call time, so the wrapper tracks navigation made after
 * conversion. History items are wrapped afresh on every call, so two calls for the same index give
 * two different wrapper objects over one X5 item.
 */
internal fun com.tencent.smtt.sdk.WebBackForwardList.toWebBackForwardList(): WebBackForwardList =
        object : WebBackForwardList() {
            override fun getCurrentIndex(): Int = this@toWebBackForwardList.currentIndex

            // A null X5 current item stays null rather than being wrapped.
            override fun getCurrentItem(): WebHistoryItem? = this@toWebBackForwardList.currentItem?.toWebHistoryItem()

            override fun getItemAtIndex(index: Int): WebHistoryItem = this@toWebBackForwardList.getItemAtIndex(index).toWebHistoryItem()

            override fun getSize(): Int = this@toWebBackForwardList.size

            // clone wraps the same X5 list again instead of copying its entries, so the clone
            // still follows later changes to the X5 history.
            override fun clone(): WebBackForwardList = this@toWebBackForwardList.toWebBackForwardList()
        }

/**
 * Favicon, URLs and title are read from the X5 item on each call; clone, like the list's, returns
 * a new wrapper over the same X5 item.
 */
internal fun com.tencent.smtt.sdk.WebHistoryItem.toWebHistoryItem(): WebHistoryItem =
        object : WebHistoryItem() {
            override fun getFavicon(): Bitmap? = this@toWebHistoryItem.favicon

            override fun getOriginalUrl(): String = this@toWebHistoryItem.originalUrl

            override fun getTitle(): String = this@toWebHistoryItem.title

            override fun getUrl(): String = this@toWebHistoryItem.url

            override fun clone(): WebHistoryItem = this@toWebHistoryItem.toWebHistoryItem()

            // Hidden in the platform class; X5 items carry no id.
            override fun getId(): Int = -1
        }

/**
 * For every forwarded property the X5 settings object holds the state: each call reads or writes
 * it directly, so a change made through either object shows through the other. The webView
 * argument is used only by setForceDark, which needs the X5 settings extension rather than the
 * settings object itself.
 */
internal fun com.tencent.smtt.sdk.WebSettings.toWebSettings(webView: com.tencent.smtt.sdk.WebView): WebSettings {
    // Inside the anonymous object below, an unqualified this means the wrapper, so the X5 settings
    // are captured under a separate name first.
    val setting = this
    return object : WebSettings() {

            override fun enableSmoothTransition(): Boolean = setting.enableSmoothTransition()

            override fun getAllowContentAccess(): Boolean = setting.allowContentAccess

            override fun getAllowFileAccess(): Boolean = setting.allowFileAccess

            /**
             * Always false, whatever setAllowFileAccessFromFileURLs forwarded to X5; the next
             * getter does the same for universal access from file URLs.
             */
            override fun getAllowFileAccessFromFileURLs(): Boolean = false

            override fun getAllowUniversalAccessFromFileURLs(): Boolean = false

            override fun getBlockNetworkImage(): Boolean = setting.blockNetworkImage

            override fun getBlockNetworkLoads(): Boolean = setting.blockNetworkLoads

            override fun getBuiltInZoomControls(): Boolean = setting.builtInZoomControls

            override fun getCacheMode(): Int = setting.cacheMode

            override fun getCursiveFontFamily(): String = setting.cursiveFontFamily

            override fun getDatabaseEnabled(): Boolean = setting.databaseEnabled

            override fun getDatabasePath(): String = setting.databasePath

            override fun getDefaultFixedFontSize(): Int = setting.defaultFixedFontSize

            override fun getDefaultFontSize(): Int = setting.defaultFontSize

            override fun getDefaultTextEncodingName(): String = setting.defaultTextEncodingName

            /**
             * Translates the X5 zoom density by name: X5 CLOSE gives CLOSE, while a null X5 value
             * or any X5 value not listed falls back to MEDIUM.
             */
            override fun getDefaultZoom(): ZoomDensity {
                val zoomDensity = setting.defaultZoom
                return if (zoomDensity != null) {
                    when (zoomDensity) {
                        com.tencent.smtt.sdk.WebSettings.ZoomDensity.FAR -> ZoomDensity.FAR
                        com.tencent.smtt.sdk.WebSettings.ZoomDensity.MEDIUM -> ZoomDensity.MEDIUM
                        com.tencent.smtt.sdk.WebSettings.ZoomDensity.CLOSE -> ZoomDensity.CLOSE
                        else -> ZoomDensity.MEDIUM
                    }
                } else {
                    ZoomDensity.MEDIUM
                }
            }

            /**
             * Always 0, and setDisabledActionModeMenuItems discards its argument, so no disabled
             * action-mode items are ever reported.
             */
            override fun getDisabledActionModeMenuItems(): Int = 0

            override fun getDisplayZoomControls(): Boolean = setting.displayZoomControls

            override fun getDomStorageEnabled(): Boolean = setting.domStorageEnabled

            override fun getFantasyFontFamily(): String = setting.fantasyFontFamily

            override fun getFixedFontFamily(): String = setting.fixedFontFamily

            override fun getJavaScriptCanOpenWindowsAutomatically(): Boolean = setting.javaScriptCanOpenWindowsAutomatically

            override fun getJavaScriptEnabled(): Boolean = setting.javaScriptEnabled

            /**
             * A null or unlisted X5 algorithm reads as NORMAL; no X5 value maps to
             * TEXT_AUTOSIZING, so this getter never returns it.
             */
            override fun getLayoutAlgorithm(): LayoutAlgorithm {
                val layoutAlgorithm = setting.layoutAlgorithm
                return if (layoutAlgorithm != null) {
                    when (layoutAlgorithm) {
                        com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL -> LayoutAlgorithm.NORMAL
                        com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NARROW_COLUMNS -> LayoutAlgorithm.NARROW_COLUMNS
                        com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.SINGLE_COLUMN -> LayoutAlgorithm.SINGLE_COLUMN
                        else -> LayoutAlgorithm.NORMAL
                    }
                } else {
                    LayoutAlgorithm.NORMAL
                }
            }

            override fun getLightTouchEnabled(): Boolean = setting.lightTouchEnabled

            override fun getLoadWithOverviewMode(): Boolean = setting.loadWithOverviewMode

            override fun getLoadsImagesAutomatically(): Boolean = setting.loadsImagesAutomatically

            override fun getMediaPlaybackRequiresUserGesture(): Boolean = setting.mediaPlaybackRequiresUserGesture

            override fun getMinimumFontSize(): Int = setting.minimumFontSize

            override fun getMinimumLogicalFontSize(): Int = setting.minimumLogicalFontSize

            override fun getMixedContentMode(): Int = setting.mixedContentMode

            /**
             * Always false, and setOffscreenPreRaster ignores its argument, so this value cannot
             * be changed through the wrapper.
             */
            override fun getOffscreenPreRaster(): Boolean = false

            /**
             * The when is the lambda's result, so it must be exhaustive; it compiles without else
             * because it lists every X5 plugin state. Only a null X5 value falls back to OFF.
             */
            override fun getPluginState(): PluginState {
                val pluginState = setting.pluginState
                return pluginState?.let {
                    when (it) {
                        com.tencent.smtt.sdk.WebSettings.PluginState.ON -> PluginState.ON
                        com.tencent.smtt.sdk.WebSettings.PluginState.OFF -> PluginState.OFF
                        com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND -> PluginState.ON_DEMAND
                    }
                } ?: PluginState.OFF
            }

            override fun getSafeBrowsingEnabled(): Boolean = setting.safeBrowsingEnabled

            override fun getSansSerifFontFamily(): String = setting.sansSerifFontFamily

            override fun getSaveFormData(): Boolean = setting.saveFormData

            override fun getSavePassword(): Boolean = setting.savePassword

            override fun getSerifFontFamily(): String = setting.serifFontFamily

            override fun getStandardFontFamily(): String = setting.standardFontFamily

            override fun getTextZoom(): Int = setting.textZoom

            override fun getUseWideViewPort(): Boolean = setting.useWideViewPort

            override fun getUserAgentString(): String = setting.userAgentString

            /**
             * Plain setters like this one write the argument straight to the X5 property, with no
             * checks or translation.
             */
            override fun setAllowContentAccess(p0: Boolean) {
                setting.allowContentAccess = p0
            }

            override fun setAllowFileAccess(p0: Boolean) {
                setting.allowFileAccess = p0
            }

            override fun setAllowFileAccessFromFileURLs(p0: Boolean) {
                setting.setAllowFileAccessFromFileURLs(p0)
            }

            override fun setAllowUniversalAccessFromFileURLs(p0: Boolean) {
                setting.setAllowUniversalAccessFromFileURLs(p0)
            }

            override fun setBlockNetworkImage(p0: Boolean) {
                setting.blockNetworkImage = p0
            }

            override fun setBlockNetworkLoads(p0: Boolean) {
                setting.blockNetworkLoads = p0
            }

            override fun setBuiltInZoomControls(p0: Boolean) {
                setting.builtInZoomControls = p0
            }

            override fun setCacheMode(p0: Int) {
                setting.cacheMode = p0
            }

            override fun setCursiveFontFamily(p0: String) {
                setting.cursiveFontFamily = p0
            }

            override fun setDatabaseEnabled(p0: Boolean) {
                setting.databaseEnabled = p0
            }

            override fun setDatabasePath(p0: String) {
                setting.databasePath = p0
            }

            override fun setDefaultFixedFontSize(p0: Int) {
                setting.defaultFixedFontSize = p0
            }

            override fun setDefaultFontSize(p0: Int) {
                setting.defaultFontSize = p0
            }

            override fun setDefaultTextEncodingName(p0: String) {
                setting.defaultTextEncodingName = p0
            }

            /**
             * FAR, MEDIUM and CLOSE map by name; null or any other value is stored in X5 as null.
             */
            override fun setDefaultZoom(p0: ZoomDensity?) {
                setting.defaultZoom = when (p0) {
                    ZoomDensity.FAR -> com.tencent.smtt.sdk.WebSettings.ZoomDensity.FAR
                    ZoomDensity.MEDIUM -> com.tencent.smtt.sdk.WebSettings.ZoomDensity.MEDIUM
                    ZoomDensity.CLOSE -> com.tencent.smtt.sdk.WebSettings.ZoomDensity.CLOSE
                    else -> null
                }
            }

            /**
             * Ignored, so getDisabledActionModeMenuItems keeps answering 0.
             */
            override fun setDisabledActionModeMenuItems(p0: Int) {
            }

            override fun setDisplayZoomControls(p0: Boolean) {
                setting.displayZoomControls = p0
            }

            override fun setDomStorageEnabled(p0: Boolean) {
                setting.domStorageEnabled = p0
            }

            override fun setEnableSmoothTransition(p0: Boolean) {
                setting.setEnableSmoothTransition(p0)
            }

            override fun setFantasyFontFamily(p0: String) {
                setting.fantasyFontFamily = p0
            }

            override fun setFixedFontFamily(p0: String) {
                setting.fixedFontFamily = p0
            }

            /**
             * FORCE_DARK_OFF calls setDayOrNight(true) and FORCE_DARK_ON calls
             * setDayOrNight(false); any other mode, such as FORCE_DARK_AUTO, changes nothing, and
             * neither call happens when the X5 view has no settings extension.
             */
            override fun setForceDark(p0: Int) {
                // Mapped onto the X5 day/night switch
                when (p0) {
                    FORCE_DARK_OFF ->
                        webView.settingsExtension?.setDayOrNight(true)
                    FORCE_DARK_ON ->
                        webView.settingsExtension?.setDayOrNight(false)
                }
            }

            override fun setGeolocationDatabasePath(p0: String) {
                setting.setGeolocationDatabasePath(p0)
            }

            override fun setGeolocationEnabled(p0: Boolean) {
                setting.setGeolocationEnabled(p0)
            }

            override fun setJavaScriptCanOpenWindowsAutomatically(p0: Boolean) {
                setting.javaScriptCanOpenWindowsAutomatically = p0
            }

            override fun setJavaScriptEnabled(p0: Boolean) {
                setting.javaScriptEnabled = p0
            }

            /**
             * TEXT_AUTOSIZING, null and anything unlisted are all stored as X5 NORMAL, unlike
             * setDefaultZoom, which passes null on. After setLayoutAlgorithm(TEXT_AUTOSIZING) X5
             * holds the same value as after setLayoutAlgorithm(NORMAL).
             */
            override fun setLayoutAlgorithm(p0: LayoutAlgorithm?) {
                setting.layoutAlgorithm = when (p0) {
                    LayoutAlgorithm.NORMAL -> com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL
                    LayoutAlgorithm.TEXT_AUTOSIZING -> com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL
                    LayoutAlgorithm.NARROW_COLUMNS -> com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                    LayoutAlgorithm.SINGLE_COLUMN -> com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                    else -> com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL
                }
            }

            override fun setLightTouchEnabled(p0: Boolean) {
                setting.lightTouchEnabled = p0
            }

            override fun setLoadWithOverviewMode(p0: Boolean) {
                setting.loadWithOverviewMode = p0
            }

            override fun setLoadsImagesAutomatically(p0: Boolean) {
                setting.loadsImagesAutomatically = p0
            }

            override fun setMediaPlaybackRequiresUserGesture(p0: Boolean) {
                setting.mediaPlaybackRequiresUserGesture = p0
            }

            override fun setMinimumFontSize(p0: Int) {
                setting.minimumFontSize = p0
            }

            override fun setMinimumLogicalFontSize(p0: Int) {
                setting.minimumLogicalFontSize = p0
            }

            override fun setMixedContentMode(p0: Int) {
                setting.mixedContentMode = p0
            }

            override fun setNeedInitialFocus(p0: Boolean) {
                setting.setNeedInitialFocus(p0)
            }

            override fun setOffscreenPreRaster(p0: Boolean) {
            }

            /**
             * Every platform value and null are listed, so no else is needed; null is passed to X5
             * as null rather than replaced with a default.
             */
            override fun setPluginState(p0: PluginState?) {
                setting.pluginState = when (p0) {
                    PluginState.ON -> com.tencent.smtt.sdk.WebSettings.PluginState.ON
                    PluginState.OFF -> com.tencent.smtt.sdk.WebSettings.PluginState.OFF
                    PluginState.ON_DEMAND -> com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND
                    null -> null
                }
            }

            /**
             * Mapped by name; null or any unlisted value is handed to X5 as null.
             */
            override fun setRenderPriority(p0: RenderPriority?) {
                setting.setRenderPriority(when (p0) {
                    RenderPriority.NORMAL -> com.tencent.smtt.sdk.WebSettings.RenderPriority.NORMAL
                    RenderPriority.HIGH -> com.tencent.smtt.sdk.WebSettings.RenderPriority.HIGH
                    RenderPriority.LOW -> com.tencent.smtt.sdk.WebSettings.RenderPriority.LOW
                    else -> null
                })
            }

            override fun setSafeBrowsingEnabled(p0: Boolean) {
                setting.safeBrowsingEnabled = p0
            }

            override fun setSansSerifFontFamily(p0: String) {
                setting.sansSerifFontFamily = p0
            }

            override fun setSaveFormData(p0: Boolean) {
                setting.saveFormData = p0
            }

            override fun setSavePassword(p0: Boolean) {
                setting.savePassword = p0
            }

            override fun setSerifFontFamily(p0: String) {
                setting.serifFontFamily = p0
            }

            override fun setStandardFontFamily(p0: String) {
                setting.standardFontFamily = p0
            }

            override fun setSupportMultipleWindows(p0: Boolean) {
                setting.setSupportMultipleWindows(p0)
            }

            override fun setSupportZoom(p0: Boolean) {
                setting.setSupportZoom(p0)
            }

            override fun setTextZoom(p0: Int) {
                setting.textZoom = p0
            }

            override fun setUseWideViewPort(p0: Boolean) {
                setting.useWideViewPort = p0
            }

            override fun setUserAgentString(p0: String) {
                setting.userAgentString = p0
            }

            override fun supportMultipleWindows(): Boolean = setting.supportMultipleWindows()

            override fun supportZoom(): Boolean = setting.supportZoom()

            // Hidden members that only the full framework jar declares abstract. X5 has no
            // counterpart, so the values stay with this wrapper.
            private var navDump = false
            /**
             * Each toWebSettings call creates a new wrapper, so these values start again at false
             * or 0 every time and are not shared between two wrappers of the same X5 settings.
             */
            private var overscrollBackground = false
            private var thirdPartyCookies = false
            private var userAgent = 0
            private var pluginsEnabled = false
            private var videoOverlay = false

            override fun setNavDump(p0: Boolean) { navDump = p0 }

            override fun getNavDump(): Boolean = navDump

            override fun setUseWebViewBackgroundForOverscrollBackground(p0: Boolean) { overscrollBackground = p0 }

            override fun getUseWebViewBackgroundForOverscrollBackground(): Boolean = overscrollBackground

            override fun setAcceptThirdPartyCookies(p0: Boolean) { thirdPartyCookies = p0 }

            override fun getAcceptThirdPartyCookies(): Boolean = thirdPartyCookies

            override fun setUserAgent(p0: Int) { userAgent = p0 }

            override fun getUserAgent(): Int = userAgent

            override fun setPluginsEnabled(p0: Boolean) { pluginsEnabled = p0 }

            override fun getPluginsEnabled(): Boolean = pluginsEnabled

            override fun setVideoOverlayForEmbeddedEncryptedVideoEnabled(p0: Boolean) { videoOverlay = p0 }

            override fun getVideoOverlayForEmbeddedEncryptedVideoEnabled(): Boolean = videoOverlay
        }
}

/**
 * Forwards each request property to the X5 request when asked; the request alias exists for the
 * same reason as the one in toWebSettings.
 */
internal fun com.tencent.smtt.export.external.interfaces.WebResourceRequest.toWebResourceRequest(): WebResourceRequest {
    val request = this
    return object : WebResourceRequest {
            override fun getMethod(): String = request.method

            /**
             * The wrapper builds no map of its own; it hands back whatever header map the X5
             * request returns.
             */
            override fun getRequestHeaders(): MutableMap<String, String> = request.requestHeaders

            override fun getUrl(): Uri = request.url

            override fun hasGesture(): Boolean = request.hasGesture()

            override fun isForMainFrame(): Boolean = request.isForMainFrame

            override fun isRedirect(): Boolean = request.isRedirect
        }
}

/**
 * Builds a new platform response from the X5 MIME type, encoding and body stream, then applies
 * status and headers in two separate guarded steps; the body stream object is passed on as it is,
 * not read here.
 */
internal fun com.tencent.smtt.export.external.interfaces.WebResourceResponse.toWebResourceResponse(): WebResourceResponse =
        WebResourceResponse(
                mimeType, encoding, data
        ).also {
            // The platform setter throws for some status codes and reason phrases, for example an
            // empty phrase; this separate try stops such a failure from skipping the header step,
            // and the response keeps the status its three-argument constructor gave it.
            try {
                it.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Guarded on its own so a failure here still leaves status and body in place; the
            // exception is only printed and the response is returned anyway.
            try {
                it.responseHeaders = responseHeaders
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

/**
 * The reverse conversion passes all six fields to one X5 constructor call in a single step; unlike
 * the conversion above, nothing here catches exceptions, so any thrown by the constructor reach
 * the caller.
 */
internal fun WebResourceResponse.toWebResourceResponse(): com.tencent.smtt.export.external.interfaces.WebResourceResponse =
        com.tencent.smtt.export.external.interfaces.WebResourceResponse(
                mimeType, encoding, statusCode, reasonPhrase,
                responseHeaders, data)

/**
 * Same forwarding as the android.webkit JsResult adapter, but for X5 result objects; each call
 * goes straight to the X5 result.
 */
internal fun com.tencent.smtt.export.external.interfaces.JsResult.toJsResult(): JsResult =
        object : JsResult {
            override fun cancel() {
                this@toJsResult.cancel()
            }

            override fun confirm() {
                this@toJsResult.confirm()
            }
        }

/**
 * Prompt variant: confirm(result) passes the entered text, null included, to X5 unchanged, while
 * the no-argument confirm forwards without any text.
 */
internal fun com.tencent.smtt.export.external.interfaces.JsPromptResult.toJsPromptResult(): JsPromptResult =
        object : JsPromptResult {
            override fun cancel() {
                this@toJsPromptResult.cancel()
            }

            override fun confirm(result: String?) {
                this@toJsPromptResult.confirm(result)
            }

            override fun confirm() {
                this@toJsPromptResult.confirm()
            }
        }
