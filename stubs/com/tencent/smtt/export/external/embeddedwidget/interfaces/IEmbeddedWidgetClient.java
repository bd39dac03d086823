// Stand-in for the X5 web engine (com.tencent.smtt, not served): the native side of a same-layer widget.
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;

public interface IEmbeddedWidgetClient {
    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    boolean onTouchEvent(MotionEvent event);

    void onRectChanged(Rect rect);

    void onRequestRedraw();

    void onVisibilityChanged(boolean isVisibleToUser);

    void onActive();

    void onDeactive();

    void onDestroy();
}
