// Stand-in for the X5 web engine (com.tencent.smtt, not served): the chrome client's custom-view callback.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
