/*
 * Wraps one live pusher, its native view and its owning page for a host, and hands
 * picture-in-picture start, stop and close to PlayerWindowManager. Start and stop requests build a
 * new event handler from the pusher's native view id each time. They are dropped when the view or
 * the pusher is null. The key from initCacheKey ties the pusher to its page path and stream url.
 */
package com.syvonix.lib.applet.media.video.live

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.EmptyCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.MD5Utils

class LivePusherContext(
    val host: Host,
    val pusher: ILivePusher?,
    val view: View?,
    val pageCore: PageCore?
) {

    companion object {
        /**
         * Returns an empty string when the page path or the url is null or empty. Otherwise it
         * returns the MD5 of the path followed by the url, so path "p" and url "u" hash the string
         * "pu".
         */
        fun computeKey(pageCore: PageCore?, url: String?): String =
            if (pageCore?.path.isNullOrEmpty() || url.isNullOrEmpty()) {
                ""
            } else {
                MD5Utils.md5(pageCore?.path + url)
            }
    }

    var pipAllowed = false // 是否允许进入pip
    var pipActive = false // pip是否active

    private var cacheKey: String = ""

    fun getKey() = cacheKey

    fun getParams(): LivePusherParams? {
        return pusher?.getLivePusherParams()
    }

    fun getNativeViewId(): String? {
        return pusher?.getShowNativeViewParams()?.nativeViewId
    }

    fun isInPipMode() = PlayerWindowManager.isLivePusherInPipMode(host)

    private fun createEventHandler(): ILivePusher.EventHandler? {
        return if (view != null && pusher != null) {
            val showNativeViewParams = pusher.getShowNativeViewParams()
            pusher.onCreateEventHandler(host.activity, showNativeViewParams.nativeViewId, view)
        } else {
            null
        }
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePusherPipMode(host)
    }

    /**
     * By default this stops the current context with saveStatus set to true.
     */
    fun stopPipMode(livePusherContext: LivePusherContext = this, saveStatus: Boolean = true) {
        PlayerWindowManager.stopLivePusherPipMode(host, livePusherContext, saveStatus)
    }

    fun enterPipMode(stopCurrent: Boolean = true) {
        if (pipAllowed) {
            PlayerWindowManager.startLivePusherPipMode(this, stopCurrent)
        }
    }

    fun initCacheKey() {
        if (cacheKey.isNotEmpty()) return
        // If computeKey returns an empty string because the path or url is missing, cacheKey stays
        // empty and a later call tries again.
        cacheKey = computeKey(pageCore, getParams()?.url)
    }

    fun start(ignoreAutopush: Boolean = false) {
        createEventHandler()?.run {
            getParams()?.run {
                // Skipped when autopush is true, unless ignoreAutopush is set.
                if (ignoreAutopush || autopush != true) {
                    livePusherStart(mapOf(), EmptyCallback())
                }
            }
        }
    }

    fun stopPusher() {
        createEventHandler()?.livePusherStop(mapOf(), EmptyCallback())
    }
}
