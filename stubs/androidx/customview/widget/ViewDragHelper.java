// Stands in for androidx.customview.widget.ViewDragHelper: drags a child of its parent, as the callback allows, once the touch passes the slop.
package androidx.customview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewDragHelper {
    public abstract static class Callback {
        public abstract boolean tryCaptureView(View child, int pointerId);

        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        }

        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        public int getViewVerticalDragRange(View child) {
            return 0;
        }

        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }
    }

    private final ViewGroup parent;
    private final Callback callback;
    private final int touchSlop;
    private View touched;
    private View captured;
    private int pointerId;
    private float downX, downY, lastX, lastY;

    private ViewDragHelper(ViewGroup parent, Callback callback) {
        this.parent = parent;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
    }

    public static ViewDragHelper create(ViewGroup forParent, Callback cb) {
        return new ViewDragHelper(forParent, cb);
    }

    /** True once a drag has started, so the parent takes the touch from its child. */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        processTouchEvent(ev);
        return captured != null;
    }

    public void processTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the child here; the library's processTouchEvent tries to
                // capture on down at once, without waiting for the slop.
                touched = childUnder(x, y);
                captured = null;
                pointerId = ev.getPointerId(0);
                downX = lastX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (captured == null && touched != null && pastSlop(touched, x - downX, y - downY)
                        && callback.tryCaptureView(touched, pointerId)) {
                    captured = touched;
                }
                if (captured != null) {
                    // On the capturing move, lastX and lastY still hold the down point, so the
                    // child jumps the whole distance; the library captures without dragging on
                    // that move.
                    dragBy((int) (x - lastX), (int) (y - lastY));
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Drops the capture without a release callback, where the library calls
                // onViewReleased.
                touched = null;
                captured = null;
                break;
            default:
                break;
        }
    }

    private View childUnder(float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private boolean pastSlop(View child, float dx, float dy) {
        boolean h = callback.getViewHorizontalDragRange(child) > 0;
        boolean v = callback.getViewVerticalDragRange(child) > 0;
        if (h && v) return dx * dx + dy * dy > touchSlop * touchSlop;
        if (h) return Math.abs(dx) > touchSlop;
        return v && Math.abs(dy) > touchSlop;
    }

    private void dragBy(int dx, int dy) {
        int oldLeft = captured.getLeft();
        int oldTop = captured.getTop();
        int left = callback.clampViewPositionHorizontal(captured, oldLeft + dx, dx);
        int top = callback.clampViewPositionVertical(captured, oldTop + dy, dy);
        captured.offsetLeftAndRight(left - oldLeft);
        captured.offsetTopAndBottom(top - oldTop);
        if (left != oldLeft || top != oldTop) {
            callback.onViewPositionChanged(captured, left, top, left - oldLeft, top - oldTop);
        }
    }
}
