// Stand-in for the X5 web engine (com.tencent.smtt, not served): takes over a WebView's touch and scroll handling; each hook calls the
// view's super_ method for the default.
package com.tencent.smtt.sdk;

import android.view.MotionEvent;
import android.view.View;

public interface WebViewCallbackClient {
    boolean onTouchEvent(MotionEvent event, View view);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view);

    void computeScroll(View view);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view);

    void onScrollChanged(int l, int t, int oldl, int oldt, View view);

    boolean dispatchTouchEvent(MotionEvent event, View view);

    boolean onInterceptTouchEvent(MotionEvent event, View view);

    void invalidate();
}
