// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 WebView. A FrameLayout around one platform
// android.webkit.WebView that every call is handed on to; clients and callbacks go through the
// platform ones (EngineBridges.kt). While an X5 core is installed (QbSdk.canLoadX5) the view has its X5 extension,
// which keeps the same-layer widget tags and factory the page registers (the engine would ask that factory for
// a widget's client); the settings extension stays null.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.graphics.drawable.Drawable;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import java.util.Map;

/**
 * In this stub, a page is loaded, rendered and scripted only by the inner platform
 * android.webkit.WebView, even when getX5WebViewExtension hands out an extension. Settings,
 * history, scrolling and hit tests therefore follow the system WebView, not an X5 core. The
 * X5Extension keeps no client extension passed to setWebViewClientExtension, so none of that
 * object's methods are ever called. With the X5 SDK, an extension registered this way receives the
 * view's callbacks. Only a WebViewCallbackClient set on this view takes over touch and scroll
 * here. Each of its hooks receives the inner platform view as its view argument.
 */
@SuppressWarnings("deprecation")
public class WebView extends FrameLayout {
    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    public static class HitTestResult {
        private final int type;
        private final String extra;

        HitTestResult(int type, String extra) {
            this.type = type;
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        public String getExtra() {
            return extra;
        }
    }

    private final Inner inner;
    private final WebSettings settings;
    private WebViewCallbackClient callbackClient;

    public WebView(Context context) {
        super(context);
        inner = new Inner(context);
        settings = new WebSettings(inner.getSettings());
        addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The platform view; with a callback client set, its touch and scroll hooks go to the client. */
    private final class Inner extends android.webkit.WebView {
        Inner(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return callbackClient != null ? callbackClient.onTouchEvent(event, this) : super.onTouchEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return callbackClient != null ? callbackClient.dispatchTouchEvent(event, this) : super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return callbackClient != null ? callbackClient.onInterceptTouchEvent(event, this) : super.onInterceptTouchEvent(event);
        }

        @Override
        public void computeScroll() {
            if (callbackClient != null) {
                callbackClient.computeScroll(this);
            } else {
                super.computeScroll();
            }
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (callbackClient != null) {
                callbackClient.onScrollChanged(l, t, oldl, oldt, this);
            } else {
                scrollChanged(l, t, oldl, oldt);
            }
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            if (callbackClient != null) {
                callbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, this);
            } else {
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            return callbackClient != null
                    ? callbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                            maxOverScrollX, maxOverScrollY, isTouchEvent, this)
                    : super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                            maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        boolean touch(MotionEvent event) {
            return super.onTouchEvent(event);
        }

        boolean dispatch(MotionEvent event) {
            return super.dispatchTouchEvent(event);
        }

        boolean intercept(MotionEvent event) {
            return super.onInterceptTouchEvent(event);
        }

        void scroll() {
            super.computeScroll();
        }

        /** The page scrolled: the outer view hears it too. */
        void scrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            WebView.this.onScrollChanged(l, t, oldl, oldt);
        }

        void overScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        boolean overScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    public static void setDataDirectorySuffix(String suffix) {
        android.webkit.WebView.setDataDirectorySuffix(suffix);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public View getView() {
        return inner;
    }

    /** The X5 core's side of the view: scroll bars go to the platform view, widget tags and factory are kept. */
    public class X5Extension implements IX5WebViewExtension {
        public String[] embeddedWidgetTags;
        public IEmbeddedWidgetClientFactory embeddedWidgetClientFactory;

        /** The callback client set on the view already gets the same touch and scroll hooks. */
        public void setWebViewClientExtension(ProxyWebViewClientExtension extension) {
        }

        public void setHorizontalScrollBarEnabled(boolean enabled) {
            inner.setHorizontalScrollBarEnabled(enabled);
        }

        public void setVerticalScrollBarEnabled(boolean enabled) {
            inner.setVerticalScrollBarEnabled(enabled);
        }

        public void setHorizontalTrackDrawable(Drawable drawable) {
            inner.setHorizontalScrollbarTrackDrawable(drawable);
        }

        public void setVerticalTrackDrawable(Drawable drawable) {
            inner.setVerticalScrollbarTrackDrawable(drawable);
        }

        /**
         * This returns true without any check and only stores the arguments in the public fields.
         * The page is still drawn by the platform view, which has no same-layer widget rendering.
         * So, unlike an X5 core, the registered tags are not shown as native widgets by this stub.
         */
        public boolean registerEmbeddedWidget(String[] tags, IEmbeddedWidgetClientFactory factory) {
            embeddedWidgetTags = tags;
            embeddedWidgetClientFactory = factory;
            return true;
        }
    }

    private final X5Extension x5Extension = new X5Extension();

    public IX5WebViewExtension getX5WebViewExtension() {
        return QbSdk.canLoadX5(getContext()) ? x5Extension : null;
    }

    public IX5WebSettingsExtension getSettingsExtension() {
        return null;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewCallbackClient(WebViewCallbackClient client) {
        callbackClient = client;
    }

    public boolean super_onTouchEvent(MotionEvent event) {
        return inner.touch(event);
    }

    public boolean super_dispatchTouchEvent(MotionEvent event) {
        return inner.dispatch(event);
    }

    public boolean super_onInterceptTouchEvent(MotionEvent event) {
        return inner.intercept(event);
    }

    public void super_computeScroll() {
        inner.scroll();
    }

    public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
        inner.scrollChanged(l, t, oldl, oldt);
    }

    public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        inner.overScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return inner.overScroll(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setWebViewClient(WebViewClient client) {
        inner.setWebViewClient(client == null ? new android.webkit.WebViewClient() : EngineBridgesKt.platformClient(this, client));
    }

    public void setWebChromeClient(WebChromeClient client) {
        inner.setWebChromeClient(client == null ? null : EngineBridgesKt.platformChromeClient(this, client));
    }

    public void setDownloadListener(DownloadListener listener) {
        inner.setDownloadListener(listener);
    }

    public void setPictureListener(PictureListener listener) {
        inner.setPictureListener(listener == null ? null : (view, picture) -> listener.onNewPicture(this, picture));
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        inner.evaluateJavascript(script, callback);
    }

    public void saveWebArchive(String filename) {
        inner.saveWebArchive(filename);
    }

    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        inner.saveWebArchive(basename, autoname, callback);
    }

    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult result = inner.getHitTestResult();
        return new HitTestResult(result.getType(), result.getExtra());
    }

    public WebBackForwardList copyBackForwardList() {
        return WebBackForwardList.of(inner.copyBackForwardList());
    }

    public WebBackForwardList saveState(Bundle outState) {
        return WebBackForwardList.of(inner.saveState(outState));
    }

    public WebBackForwardList restoreState(Bundle inState) {
        return WebBackForwardList.of(inner.restoreState(inState));
    }

    public int getWebScrollX() {
        return inner.getScrollX();
    }

    public int getWebScrollY() {
        return inner.getScrollY();
    }

    /** No title bar over the platform view. */
    public int getVisibleTitleHeight() {
        return 0;
    }

    @Override
    public void setScrollBarStyle(int style) {
        super.setScrollBarStyle(style);
        if (inner != null) {
            inner.setScrollBarStyle(style);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        inner.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        inner.removeJavascriptInterface(name);
    }

    public void loadUrl(String url) {
        inner.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        inner.loadUrl(url, additionalHttpHeaders);
    }

    public void loadData(String data, String mimeType, String encoding) {
        inner.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        inner.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void postUrl(String url, byte[] postData) {
        inner.postUrl(url, postData);
    }

    public void reload() {
        inner.reload();
    }

    public void stopLoading() {
        inner.stopLoading();
    }

    public void destroy() {
        inner.destroy();
    }

    public void onPause() {
        inner.onPause();
    }

    public void onResume() {
        inner.onResume();
    }

    public void pauseTimers() {
        inner.pauseTimers();
    }

    public void resumeTimers() {
        inner.resumeTimers();
    }

    public boolean canGoBack() {
        return inner.canGoBack();
    }

    public boolean canGoForward() {
        return inner.canGoForward();
    }

    public boolean canGoBackOrForward(int steps) {
        return inner.canGoBackOrForward(steps);
    }

    public void goBack() {
        inner.goBack();
    }

    public void goForward() {
        inner.goForward();
    }

    public void goBackOrForward(int steps) {
        inner.goBackOrForward(steps);
    }

    public boolean canZoomIn() {
        return inner.canZoomIn();
    }

    public boolean canZoomOut() {
        return inner.canZoomOut();
    }

    public boolean zoomIn() {
        return inner.zoomIn();
    }

    public boolean zoomOut() {
        return inner.zoomOut();
    }

    public void invokeZoomPicker() {
        inner.invokeZoomPicker();
    }

    public void setInitialScale(int scaleInPercent) {
        inner.setInitialScale(scaleInPercent);
    }

    public float getScale() {
        return inner.getScale();
    }

    public Picture capturePicture() {
        return inner.capturePicture();
    }

    public Object createPrintDocumentAdapter(String documentName) {
        return inner.createPrintDocumentAdapter(documentName);
    }

    public void clearCache(boolean includeDiskFiles) {
        inner.clearCache(includeDiskFiles);
    }

    public void clearFormData() {
        inner.clearFormData();
    }

    public void clearHistory() {
        inner.clearHistory();
    }

    public void clearSslPreferences() {
        inner.clearSslPreferences();
    }

    public void clearView() {
        inner.clearView();
    }

    public void documentHasImages(Message response) {
        inner.documentHasImages(response);
    }

    public void requestFocusNodeHref(Message hrefMsg) {
        inner.requestFocusNodeHref(hrefMsg);
    }

    public void requestImageRef(Message msg) {
        inner.requestImageRef(msg);
    }

    public void flingScroll(int vx, int vy) {
        inner.flingScroll(vx, vy);
    }

    public void freeMemory() {
        inner.freeMemory();
    }

    public boolean pageUp(boolean top) {
        return inner.pageUp(top);
    }

    public boolean pageDown(boolean bottom) {
        return inner.pageDown(bottom);
    }

    public boolean overlayHorizontalScrollbar() {
        return inner.overlayHorizontalScrollbar();
    }

    public boolean overlayVerticalScrollbar() {
        return inner.overlayVerticalScrollbar();
    }

    public void setHorizontalScrollbarOverlay(boolean overlay) {
        inner.setHorizontalScrollbarOverlay(overlay);
    }

    public void setVerticalScrollbarOverlay(boolean overlay) {
        inner.setVerticalScrollbarOverlay(overlay);
    }

    public void setMapTrackballToArrowKeys(boolean setMap) {
        inner.setMapTrackballToArrowKeys(setMap);
    }

    public void setNetworkAvailable(boolean networkUp) {
        inner.setNetworkAvailable(networkUp);
    }

    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        inner.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }

    public int getRendererRequestedPriority() {
        return inner.getRendererRequestedPriority();
    }

    public boolean getRendererPriorityWaivedWhenNotVisible() {
        return inner.getRendererPriorityWaivedWhenNotVisible();
    }

    public void savePassword(String host, String username, String password) {
        inner.savePassword(host, username, password);
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        inner.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return inner.getHttpAuthUsernamePassword(host, realm);
    }

    public boolean isPrivateBrowsingEnabled() {
        return inner.isPrivateBrowsingEnabled();
    }

    public SslCertificate getCertificate() {
        return inner.getCertificate();
    }

    public void setCertificate(SslCertificate certificate) {
        inner.setCertificate(certificate);
    }

    public String getUrl() {
        return inner.getUrl();
    }

    public String getOriginalUrl() {
        return inner.getOriginalUrl();
    }

    public String getTitle() {
        return inner.getTitle();
    }

    public Bitmap getFavicon() {
        return inner.getFavicon();
    }

    public int getProgress() {
        return inner.getProgress();
    }

    public int getContentHeight() {
        return inner.getContentHeight();
    }
}
