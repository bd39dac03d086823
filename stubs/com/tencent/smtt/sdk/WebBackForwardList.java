// Stand-in for the X5 web engine (com.tencent.smtt, not served): the history list over the platform one.
package com.tencent.smtt.sdk;

public class WebBackForwardList {
    private final android.webkit.WebBackForwardList list;

    private WebBackForwardList(android.webkit.WebBackForwardList list) {
        this.list = list;
    }

    static WebBackForwardList of(android.webkit.WebBackForwardList list) {
        return list == null ? null : new WebBackForwardList(list);
    }

    public WebHistoryItem getCurrentItem() {
        android.webkit.WebHistoryItem item = list.getCurrentItem();
        return item == null ? null : new WebHistoryItem(item);
    }

    public int getCurrentIndex() {
        return list.getCurrentIndex();
    }

    public WebHistoryItem getItemAtIndex(int index) {
        android.webkit.WebHistoryItem item = list.getItemAtIndex(index);
        return item == null ? null : new WebHistoryItem(item);
    }

    public int getSize() {
        return list.getSize();
    }
}
