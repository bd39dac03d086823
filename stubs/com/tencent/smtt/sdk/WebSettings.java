// Stand-in for the X5 web engine (com.tencent.smtt, not served): the settings of a WebView, handed on to the platform settings.
package com.tencent.smtt.sdk;

/**
 * Every getter and setter here goes straight to the platform android.webkit.WebSettings of the
 * view's inner platform WebView. So the values, defaults and accepted ranges are those of the
 * system WebView, not of an X5 core, even where an X5 core is reported as installed. The four
 * enums are converted to and from the platform enums by constant name.
 */
@SuppressWarnings("deprecation")
public class WebSettings {
    public enum ZoomDensity { FAR, MEDIUM, CLOSE }

    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }

    public enum PluginState { ON, ON_DEMAND, OFF }

    public enum RenderPriority { NORMAL, HIGH, LOW }

    private final android.webkit.WebSettings s;

    WebSettings(android.webkit.WebSettings s) {
        this.s = s;
    }

    public boolean getAllowContentAccess() {
        return s.getAllowContentAccess();
    }

    public void setAllowContentAccess(boolean value) {
        s.setAllowContentAccess(value);
    }

    public boolean getAllowFileAccess() {
        return s.getAllowFileAccess();
    }

    public void setAllowFileAccess(boolean value) {
        s.setAllowFileAccess(value);
    }

    public boolean getBlockNetworkImage() {
        return s.getBlockNetworkImage();
    }

    public void setBlockNetworkImage(boolean value) {
        s.setBlockNetworkImage(value);
    }

    public boolean getBlockNetworkLoads() {
        return s.getBlockNetworkLoads();
    }

    public void setBlockNetworkLoads(boolean value) {
        s.setBlockNetworkLoads(value);
    }

    public boolean getBuiltInZoomControls() {
        return s.getBuiltInZoomControls();
    }

    public void setBuiltInZoomControls(boolean value) {
        s.setBuiltInZoomControls(value);
    }

    public int getCacheMode() {
        return s.getCacheMode();
    }

    public void setCacheMode(int value) {
        s.setCacheMode(value);
    }

    public String getCursiveFontFamily() {
        return s.getCursiveFontFamily();
    }

    public void setCursiveFontFamily(String value) {
        s.setCursiveFontFamily(value);
    }

    public boolean getDatabaseEnabled() {
        return s.getDatabaseEnabled();
    }

    public void setDatabaseEnabled(boolean value) {
        s.setDatabaseEnabled(value);
    }

    public String getDatabasePath() {
        return s.getDatabasePath();
    }

    public void setDatabasePath(String value) {
        s.setDatabasePath(value);
    }

    public int getDefaultFixedFontSize() {
        return s.getDefaultFixedFontSize();
    }

    public void setDefaultFixedFontSize(int value) {
        s.setDefaultFixedFontSize(value);
    }

    public int getDefaultFontSize() {
        return s.getDefaultFontSize();
    }

    public void setDefaultFontSize(int value) {
        s.setDefaultFontSize(value);
    }

    public String getDefaultTextEncodingName() {
        return s.getDefaultTextEncodingName();
    }

    public void setDefaultTextEncodingName(String value) {
        s.setDefaultTextEncodingName(value);
    }

    public boolean getDisplayZoomControls() {
        return s.getDisplayZoomControls();
    }

    public void setDisplayZoomControls(boolean value) {
        s.setDisplayZoomControls(value);
    }

    public boolean getDomStorageEnabled() {
        return s.getDomStorageEnabled();
    }

    public void setDomStorageEnabled(boolean value) {
        s.setDomStorageEnabled(value);
    }

    public String getFantasyFontFamily() {
        return s.getFantasyFontFamily();
    }

    public void setFantasyFontFamily(String value) {
        s.setFantasyFontFamily(value);
    }

    public String getFixedFontFamily() {
        return s.getFixedFontFamily();
    }

    public void setFixedFontFamily(String value) {
        s.setFixedFontFamily(value);
    }

    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return s.getJavaScriptCanOpenWindowsAutomatically();
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean value) {
        s.setJavaScriptCanOpenWindowsAutomatically(value);
    }

    public boolean getJavaScriptEnabled() {
        return s.getJavaScriptEnabled();
    }

    public void setJavaScriptEnabled(boolean value) {
        s.setJavaScriptEnabled(value);
    }

    public boolean getLightTouchEnabled() {
        return s.getLightTouchEnabled();
    }

    public void setLightTouchEnabled(boolean value) {
        s.setLightTouchEnabled(value);
    }

    public boolean getLoadWithOverviewMode() {
        return s.getLoadWithOverviewMode();
    }

    public void setLoadWithOverviewMode(boolean value) {
        s.setLoadWithOverviewMode(value);
    }

    public boolean getLoadsImagesAutomatically() {
        return s.getLoadsImagesAutomatically();
    }

    public void setLoadsImagesAutomatically(boolean value) {
        s.setLoadsImagesAutomatically(value);
    }

    public boolean getMediaPlaybackRequiresUserGesture() {
        return s.getMediaPlaybackRequiresUserGesture();
    }

    public void setMediaPlaybackRequiresUserGesture(boolean value) {
        s.setMediaPlaybackRequiresUserGesture(value);
    }

    public int getMinimumFontSize() {
        return s.getMinimumFontSize();
    }

    public void setMinimumFontSize(int value) {
        s.setMinimumFontSize(value);
    }

    public int getMinimumLogicalFontSize() {
        return s.getMinimumLogicalFontSize();
    }

    public void setMinimumLogicalFontSize(int value) {
        s.setMinimumLogicalFontSize(value);
    }

    public int getMixedContentMode() {
        return s.getMixedContentMode();
    }

    public void setMixedContentMode(int value) {
        s.setMixedContentMode(value);
    }

    public boolean getSafeBrowsingEnabled() {
        return s.getSafeBrowsingEnabled();
    }

    public void setSafeBrowsingEnabled(boolean value) {
        s.setSafeBrowsingEnabled(value);
    }

    public String getSansSerifFontFamily() {
        return s.getSansSerifFontFamily();
    }

    public void setSansSerifFontFamily(String value) {
        s.setSansSerifFontFamily(value);
    }

    public boolean getSaveFormData() {
        return s.getSaveFormData();
    }

    public void setSaveFormData(boolean value) {
        s.setSaveFormData(value);
    }

    public boolean getSavePassword() {
        return s.getSavePassword();
    }

    public void setSavePassword(boolean value) {
        s.setSavePassword(value);
    }

    public String getSerifFontFamily() {
        return s.getSerifFontFamily();
    }

    public void setSerifFontFamily(String value) {
        s.setSerifFontFamily(value);
    }

    public String getStandardFontFamily() {
        return s.getStandardFontFamily();
    }

    public void setStandardFontFamily(String value) {
        s.setStandardFontFamily(value);
    }

    public int getTextZoom() {
        return s.getTextZoom();
    }

    public void setTextZoom(int value) {
        s.setTextZoom(value);
    }

    public boolean getUseWideViewPort() {
        return s.getUseWideViewPort();
    }

    public void setUseWideViewPort(boolean value) {
        s.setUseWideViewPort(value);
    }

    public String getUserAgentString() {
        return s.getUserAgentString();
    }

    public void setUserAgentString(String value) {
        s.setUserAgentString(value);
    }

    public void setAllowFileAccessFromFileURLs(boolean value) {
        s.setAllowFileAccessFromFileURLs(value);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean value) {
        s.setAllowUniversalAccessFromFileURLs(value);
    }

    public void setEnableSmoothTransition(boolean value) {
        s.setEnableSmoothTransition(value);
    }

    public void setGeolocationEnabled(boolean value) {
        s.setGeolocationEnabled(value);
    }

    public void setNeedInitialFocus(boolean value) {
        s.setNeedInitialFocus(value);
    }

    public void setSupportMultipleWindows(boolean value) {
        s.setSupportMultipleWindows(value);
    }

    public void setSupportZoom(boolean value) {
        s.setSupportZoom(value);
    }

    public boolean enableSmoothTransition() {
        return s.enableSmoothTransition();
    }

    public boolean supportMultipleWindows() {
        return s.supportMultipleWindows();
    }

    public boolean supportZoom() {
        return s.supportZoom();
    }

    public void setGeolocationDatabasePath(String path) {
        s.setGeolocationDatabasePath(path);
    }

    public ZoomDensity getDefaultZoom() {
        android.webkit.WebSettings.ZoomDensity v = s.getDefaultZoom();
        return v == null ? null : ZoomDensity.valueOf(v.name());
    }

    public void setDefaultZoom(ZoomDensity value) {
        if (value != null) {
            s.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.valueOf(value.name()));
        }
    }

    public LayoutAlgorithm getLayoutAlgorithm() {
        android.webkit.WebSettings.LayoutAlgorithm v = s.getLayoutAlgorithm();
        // The platform can report TEXT_AUTOSIZING, which this enum lacks. The stub reads it back
        // as NORMAL, since valueOf on that name would throw IllegalArgumentException.
        if (v == android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING) {
            return LayoutAlgorithm.NORMAL;
        }
        return v == null ? null : LayoutAlgorithm.valueOf(v.name());
    }

    public void setLayoutAlgorithm(LayoutAlgorithm value) {
        if (value != null) {
            s.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(value.name()));
        }
    }

    public PluginState getPluginState() {
        android.webkit.WebSettings.PluginState v = s.getPluginState();
        return v == null ? null : PluginState.valueOf(v.name());
    }

    public void setPluginState(PluginState value) {
        if (value != null) {
            s.setPluginState(android.webkit.WebSettings.PluginState.valueOf(value.name()));
        }
    }

    public void setRenderPriority(RenderPriority value) {
        if (value != null) {
            s.setRenderPriority(android.webkit.WebSettings.RenderPriority.valueOf(value.name()));
        }
    }
}
