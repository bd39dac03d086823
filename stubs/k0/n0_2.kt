// Stand-in for the obfuscated outside k0.n0_2 (window insets, not served), written from its
// callers.
package k0

import android.graphics.Insets
import android.os.Build
import android.view.WindowInsets

/** Window insets; a() b() c() d() are the system bars' bottom, left, right and top. */
class n0_2(val insets: WindowInsets) {
    @Suppress("DEPRECATION")
    private val bars: Insets
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.systemBars())
        } else {
            insets.systemWindowInsets
        }

    fun a(): Int = bars.bottom

    fun b(): Int = bars.left

    fun c(): Int = bars.right

    fun d(): Int = bars.top
}
