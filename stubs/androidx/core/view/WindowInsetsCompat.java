// Stands in for androidx.core.view.WindowInsetsCompat: the platform's WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

@SuppressWarnings("deprecation")
public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public int getSystemWindowInsetLeft() {
        return insets.getSystemWindowInsetLeft();
    }

    public int getSystemWindowInsetTop() {
        return insets.getSystemWindowInsetTop();
    }

    public int getSystemWindowInsetRight() {
        return insets.getSystemWindowInsetRight();
    }

    public int getSystemWindowInsetBottom() {
        return insets.getSystemWindowInsetBottom();
    }

    /**
     * Package-private in this stub; the library's toWindowInsets is public.
     */
    WindowInsets toWindowInsets() {
        return insets;
    }
}
