// Stands in for androidx.core.view.ViewCompat: window insets handed on to the platform View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    private ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
