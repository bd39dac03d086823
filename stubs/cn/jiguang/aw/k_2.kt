// Stand-in for jiguang's obfuscated cn.jiguang.aw.k_2 (not served), written from its callers.
package cn.jiguang.aw

import android.widget.TextView

object k_2 {
    /** API 28+: lines take only the set line height, not the fallback fonts' taller extents. */
    fun x(textView: TextView) {
        textView.isFallbackLineSpacing = false
    }
}
