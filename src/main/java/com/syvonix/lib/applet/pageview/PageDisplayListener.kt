package com.syvonix.lib.applet.pageview

/**
 * Told when its page is shown or hidden, and when another page is pushed over it (onPush) or it
 * is popped off the page stack (onPop).
 */
interface PageDisplayListener {

    fun onShow(openType: String) {
    }

    fun onHide(closeType: String) {
    }

    fun onPush() {
    }

    fun onPop() {
    }
}
