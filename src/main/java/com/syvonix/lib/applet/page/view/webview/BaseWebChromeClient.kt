/*
 * Shows a WebView custom view full screen over an activity. onShowCustomView puts the view in a
 * black FullscreenContainer attached to the decor view and forces landscape, and onHideCustomView
 * undoes both. The fields carry state between these two calls: the shown view and its callback,
 * the container, and the orientation and system UI visibility saved before going full screen. A
 * show while a view is already up is refused at once, and a hide with nothing shown does nothing,
 * so calls must alternate. When host is set, ActivityHostHelper is told of each change.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pageview.ActivityHostHelper
import com.syvonix.lib.applet.webview.WebChromeClient

@Keep
abstract class BaseWebChromeClient(val activity: Activity) :
    WebChromeClient() {
    private var customView: View? = null
    private var fullscreenContainer: FrameLayout? = null
    private var customViewCallback: CustomViewCallback? = null
    /**
     * -1 means nothing has been saved, and hideCustomView restores the visibility only when the
     * value is not -1.
     */
    private var screenOrientation = -1
    private var originalSystemUiVisibility = -1

    override fun onShowCustomView(
        view: View,
        callback: CustomViewCallback
    ) {
        showCustomView(view, callback)
    }

    override fun getVideoLoadingProgressView(): View {
        // A blank frame that fills its parent, so the loading view displays nothing.
        val progressView = FrameLayout(activity)
        progressView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        return progressView
    }

    override fun onHideCustomView() {
        hideCustomView()
    }

    private fun showCustomView(
        view: View,
        callback: CustomViewCallback
    ) {
        // Only one custom view at a time: a second request is declined by firing its own callback,
        // and the current view stays.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }

        // Saved before landscape is forced, so hideCustomView can put it back.
        screenOrientation = activity.requestedOrientation

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The cast requires the decor view to be a FrameLayout and throws ClassCastException
        // otherwise.
        val decor = activity.window.decorView as FrameLayout
        originalSystemUiVisibility = decor.systemUiVisibility

        fullscreenContainer = FullscreenContainer(activity)
        fullscreenContainer!!.addView(
            view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        fullscreenContainer?.setBackgroundColor(Color.BLACK)

        decor.addView(
            fullscreenContainer,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // A non-null customView is the marker both methods use to tell that full screen is active.
        this.customView = view
        this.customViewCallback = callback
        host?.let { ActivityHostHelper.showHost(activity, it) }
    }

    private fun hideCustomView() {
        if (customView == null) {
            return
        }
        val decor = activity.window.decorView as FrameLayout

        if (originalSystemUiVisibility != -1) {
            decor.systemUiVisibility = originalSystemUiVisibility
            originalSystemUiVisibility = -1
        }

        // The container is turned white before it is detached.
        fullscreenContainer?.setBackgroundColor(Color.WHITE)
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        customView = null
        // The callback is fired after the view has been removed, and the reference is kept until
        // the next show replaces it.
        customViewCallback?.onCustomViewHidden()
        activity.requestedOrientation = screenOrientation
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Focus is cleared only when this instance is a FinHTMLWebChromeClient, the subclass that
        // holds the webview reference.
        if (this is FinHTMLWebChromeClient) {
            webview?.webView?.clearFocus()
        }
        host?.let { ActivityHostHelper.hideHost(activity, it) }
    }

    /**
     * Optional; when it is null, the host show and hide calls are skipped, and
     * FinHTMLWebChromeClient reads its appId.
     */
    internal var host: Host? = null

}
