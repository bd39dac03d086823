package com.syvonix.lib.applet.widget

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * An invisible, focusable layer over an offline web applet that takes hardware and accessibility
 * key events and hands them to the web page.
 */
class WeakReferenceHolder(activity: Activity) : View(activity) {

    private var target: FinWebView? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Remembers the web view and sends it the event.
     */
    fun forwardKeyEvent(webView: FinWebView, event: KeyEvent) {
        target = webView
        webView.getWebView().dispatchKeyEvent(event)
    }

    /**
     * Hands the event to the last web view keys went to; false when there is none.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        return target?.getWebView()?.dispatchKeyEvent(event) ?: false
    }
}
