/*
 * Wraps one live player, its native view and its owning page for a host, and passes
 * picture-in-picture requests on to PlayerWindowManager. Play and stop commands go through an
 * event handler that is created anew from the player's native view id on each call. Those commands
 * do nothing when the view or the player is null. getKey returns an empty string until
 * initCacheKey has been called.
 */
package com.syvonix.lib.applet.media.video.live

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.EmptyCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.MD5Utils

class LivePlayerContext(
    val host: Host,
    val player: ILivePlayer?,
    val view: View?,
    val pageCore: PageCore?
) {

    var pipAllowed = false // 是否允许进入pip
    var pipActive = false // pip是否active

    private var cacheKey: String = ""

    fun getKey() = cacheKey

    fun getParams(): LivePlayerParams? {
        return player?.getLivePlayerParams()
    }

    fun getNativeViewId(): String? {
        return player?.getShowNativeViewParams()?.nativeViewId
    }

    fun isInPipMode() = PlayerWindowManager.isLivePlayerInPipMode(host)

    private fun createEventHandler(): ILivePlayer.EventHandler? {
        return if (view != null && player != null) {
            val showNativeViewParams = player.getShowNativeViewParams()
            player.onCreateEventHandler(host.activity, showNativeViewParams.nativeViewId, view)
        } else {
            null
        }
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePlayerPipMode(host)
    }

    fun stopPipMode(pipContext: LivePlayerContext? = null) {
        PlayerWindowManager.stopLivePlayerPipMode(host, pipContext)
    }

    /**
     * Does nothing until pipAllowed has been set to true.
     */
    fun enterPipMode(stopCurrent: Boolean = true) {
        if (pipAllowed) {
            PlayerWindowManager.startLivePlayerPipMode(this, stopCurrent)
        }
    }

    fun initCacheKey() {
        if (cacheKey.isNotEmpty()) return
        // The key is set only once, and later calls return early. A null path or src is joined as
        // the text "null" before hashing.
        cacheKey = MD5Utils.md5(pageCore?.path + getParams()?.src)
    }

    fun play(ignoreAutoplay: Boolean = false) {
        createEventHandler()?.run {
            getParams()?.run {
                // When autoplay is true the call is skipped unless ignoreAutoplay forces it. When
                // autoplay is false or null, the player always plays.
                if (ignoreAutoplay || autoplay != true) {
                    livePlayerPlay(mapOf(), EmptyCallback())
                }
            }
        }
    }

    fun stopPlayer() {
        createEventHandler()?.liveplayerStop(mapOf(), EmptyCallback())
    }
}
