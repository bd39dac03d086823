// Stand-in for the obfuscated outside k0.H_2 (a window-insets helper, not served), written from
// its callers.
package k0

import android.view.View

object H_2 {
    /** Sets the view's window-insets listener; the insets it returns are handed back. */
    fun j(view: View, listener: (View, n0_2) -> n0_2) {
        view.setOnApplyWindowInsetsListener { v, insets -> listener(v, n0_2(insets)).insets }
    }
}
