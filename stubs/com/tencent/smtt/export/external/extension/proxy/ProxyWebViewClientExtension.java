// Stand-in for the X5 web engine (com.tencent.smtt, not served): hooks into the X5 core's touch and scroll handling (never called: the stand-in view hands its touch and scroll to the WebViewCallbackClient).
package com.tencent.smtt.export.external.extension.proxy;

import android.view.MotionEvent;
import android.view.View;

public class ProxyWebViewClientExtension {
    public boolean onInterceptTouchEvent(MotionEvent event, View view) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event, View view) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event, View view) {
        return false;
    }

    public void computeScroll(View view) {
    }

    public void onScrollChanged(int l, int t, int oldL, int oldT, View view) {
    }

    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
    }

    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        return false;
    }
}
