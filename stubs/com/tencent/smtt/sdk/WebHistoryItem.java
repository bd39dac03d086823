// Stand-in for the X5 web engine (com.tencent.smtt, not served): a history entry over the platform one.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebHistoryItem {
    private final android.webkit.WebHistoryItem item;

    WebHistoryItem(android.webkit.WebHistoryItem item) {
        this.item = item;
    }

    public String getUrl() {
        return item.getUrl();
    }

    public String getOriginalUrl() {
        return item.getOriginalUrl();
    }

    public String getTitle() {
        return item.getTitle();
    }

    public Bitmap getFavicon() {
        return item.getFavicon();
    }
}
