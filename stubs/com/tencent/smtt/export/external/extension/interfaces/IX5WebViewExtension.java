// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core extension of a WebView (one while an X5 core is installed: WebView.X5Extension).
package com.tencent.smtt.export.external.extension.interfaces;

import android.graphics.drawable.Drawable;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;

public interface IX5WebViewExtension {
    void setWebViewClientExtension(ProxyWebViewClientExtension extension);

    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);

    void setHorizontalTrackDrawable(Drawable drawable);

    void setVerticalTrackDrawable(Drawable drawable);

    boolean registerEmbeddedWidget(String[] tags, IEmbeddedWidgetClientFactory factory);
}
