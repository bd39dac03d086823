/*
 * Declares the full set of web view operations the applet screens call, so code can drive either
 * engine through one type. Most members are left to implementations; the default methods build
 * their behaviour from them. The three bridge senders differ only in the JS object they address,
 * and all go through subscribeScript and then executeJavaScript, so whatever an engine does with a
 * script applies to bridge events as well. getViewId supplies a default id from the object's
 * identity.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;

import java.util.Map;

/**
 * An engine-neutral web view: the system WebView (WebKitWebView) and the X5 WebView
 * (TbsWebViewImpl) both stand behind it, and webview.WebView forwards to one of them.
 */
public interface IWebView {

    /**
     * Told each time the page content scrolls.
     */
    interface ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    void addJavascriptInterface(Object obj, String interfaceName);

    void addToInnerView(View view, int width, int height);

    void addToInnerView(View view, ViewGroup.LayoutParams params);

    boolean canGoBack();

    boolean canGoBackOrForward(int steps);

    boolean canGoForward();

    boolean canZoomIn();

    boolean canZoomOut();

    Picture capturePicture();

    void clearCache(boolean includeDiskFiles);

    void clearFormData();

    void clearHistory();

    void clearSslPreferences();

    void clearView();

    WebBackForwardList copyBackForwardList();

    Object createPrintDocumentAdapter(String name);

    void destroy();

    void documentHasImages(Message response);

    /**
     * The bridge defaults below build a script string and hand it here together with the caller's
     * callback.
     */
    void executeJavaScript(String script, ValueCallback<String> callback);

    void flingScroll(int vx, int vy);

    void freeMemory();

    SslCertificate getCertificate();

    int getContentHeight();

    Bitmap getFavicon();

    String[] getHttpAuthUsernamePassword(String host, String realm);

    View getInnerView();

    String getOriginalUrl();

    int getProgress();

    boolean getRendererPriorityWaivedWhenNotVisible();

    int getRendererRequestedPriority();

    float getScale();

    WebSettings getSettings();

    String getTitle();

    String getUrl();

    /**
     * The id the JS side knows this web view by; stable for the life of the instance.
     */
    default int getViewId() {
        // The identity hash does not change for an object, but two objects are not promised
        // distinct values; an implementation may override this.
        return System.identityHashCode(this);
    }

    int getVisibleTitleHeight();

    WebChromeClient getWebChromeClient();

    int getWebScrollX();

    int getWebScrollY();

    View getWebView();

    WebViewClient getWebViewClient();

    void goBack();

    void goBackOrForward(int steps);

    void goForward();

    /**
     * HitTestResult, like WebChromeClient and WebViewClient, is not imported and so is this
     * package's own type, not the android.webkit one.
     */
    HitTestResult hitTestResult();

    void invokeZoomPicker();

    boolean isDestroyed();

    boolean isPrivateBrowsingEnabled();

    boolean isTbsWebView();

    boolean isUseX5Core();

    boolean isWebViewShouldBeTouched();

    void loadData(String data, String mimeType, String encoding);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> extraHeaders);

    void onPause();

    void onResume();

    boolean overlayHorizontalScrollbar();

    boolean overlayVerticalScrollbar();

    boolean pageDown(boolean bottom);

    boolean pageUp(boolean top);

    void pauseTimers();

    void postUrl(String url, byte[] postData);

    void reload();

    void removeJavascriptInterface(String interfaceName);

    void requestFocusNodeHref(Message hrefMsg);

    void requestImageRef(Message msg);

    WebBackForwardList restoreState(Bundle inState);

    void resumeTimers();

    void savePassword(String host, String username, String password);

    WebBackForwardList saveState(Bundle outState);

    void saveWebArchive(String filename);

    void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback);

    /**
     * Hands an event to the page's JS bridge (PageJSBridge.subscribeHandler).
     */
    default void sendToPageJSBridge(String event, String data, Integer viewId, ValueCallback<String> callback) {
        // Example: event "onShow", data {"a":1} and view id 3 run
        // javascript:PageJSBridge.subscribeHandler("onShow",{"a":1},3).
        executeJavaScript(subscribeScript("PageJSBridge", event, data, viewId), callback);
    }

    /**
     * Hands an event to the service's JS bridge (ServiceJSBridge.subscribeHandler).
     */
    default void sendToServiceJSBridge(String event, String data, Integer viewId, ValueCallback<String> callback) {
        // Only the bridge object name differs from sendToPageJSBridge; event, data and view id are
        // placed the same way.
        executeJavaScript(subscribeScript("ServiceJSBridge", event, data, viewId), callback);
    }

    /**
     * Hands an event to an H5 page's JS bridge (FinChatJSBridge.subscribeHandler).
     */
    default void sendToWebJSBridge(String event, String data, Integer viewId, ValueCallback<String> callback) {
        executeJavaScript(subscribeScript("FinChatJSBridge", event, data, viewId), callback);
    }

    /**
     * The data is JSON and goes in as is; a null data or view id is JS null.
     */
    static String subscribeScript(String bridge, String event, String data, Integer viewId) {
        // JSONObject.quote wraps the event in double quotes and escapes it, so any event text
        // stays one JS string literal; data is spliced in raw and must already be a valid JS value
        // such as JSON object text.
        return "javascript:" + bridge + ".subscribeHandler(" + org.json.JSONObject.quote(event) + "," + data + "," + viewId + ")";
    }

    void setCertificate(SslCertificate certificate);

    void setDestroyed(boolean isDestroyed);

    void setDownloadListener(DownloadListener listener);

    void setHorizontalScrollbarOverlay(boolean overlay);

    void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    void setInitialScale(int scaleInPercent);

    void setMapTrackballToArrowKeys(boolean setMap);

    void setNetworkAvailable(boolean networkUp);

    void setOnScrollListener(ScrollListener listener);

    /**
     * Named in full because this interface takes its other web types from its own package.
     */
    void setPictureListener(android.webkit.WebView.PictureListener listener);

    void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible);

    void setScrollBarEnabled(boolean horizontal, boolean vertical);

    void setScrollBarStyle(int style);

    void setVerticalScrollbarOverlay(boolean overlay);

    /**
     * Takes this package's WebChromeClient type, so a platform client cannot be passed here
     * directly.
     */
    void setWebChromeClient(WebChromeClient client);

    void setWebViewClient(WebViewClient client);

    void setWebViewShouldBeTouched(boolean touched);

    void stopLoading();

    boolean zoomIn();

    boolean zoomOut();
}
