// Stand-in for jiguang's obfuscated cn.jiguang.ag.e_2 (not served), written from its callers.
package cn.jiguang.ag

import android.view.Window

object e_2 {
    /** Enforced edge-to-edge (API 35): the navigation bar gets no contrast scrim over the content. */
    fun p(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
