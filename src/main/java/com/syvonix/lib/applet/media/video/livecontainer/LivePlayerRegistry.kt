/*
 * Keeps process-wide maps of live players by id and of their contexts by native view id. It
 * creates players by reflection from the class name the host registers under live-player. Players
 * and contexts are stored and removed independently. destroyLivePlayer drops only the player
 * entry, and a context stays until removePlayerContext is called with its native view id.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.pageview.PageCore

internal object LivePlayerRegistry {

    private val livePlayers = mutableMapOf<String, ILivePlayer>()
    private val livePlayerContexts = mutableMapOf<String, LivePlayerContext>()

    fun createLivePlayer(host: Host, livePlayerId: String): ILivePlayer? {
        // A second create with the same id replaces the stored player without destroying the
        // earlier one.
        return instantiateLivePlayer(host)?.also {
            livePlayers[livePlayerId] = it
        }
    }

    fun getPlayerContext(livePlayerId: String) = livePlayerContexts[livePlayerId]
    fun removePlayerContext(livePlayerId: String) = livePlayerContexts.remove(livePlayerId)

    fun instantiateLivePlayer(host: Host): ILivePlayer? {
        var livePlayer: ILivePlayer? = null
        try {
            // Returns null when the host has no class map or no live-player entry.
            val ref = host.getComponentClassNames()?.get("live-player") ?: return null
            val clazz = Class.forName(ref)
            // 反射获取ILivePlayer
            livePlayer = try {
                // Tries a constructor that takes Host first. If the lookup, the call or the cast
                // throws, it falls back to the no-argument constructor.
                clazz.getConstructor(Host::class.java).newInstance(host) as ILivePlayer
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (livePlayer == null) {
                livePlayer = clazz.newInstance() as ILivePlayer
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return livePlayer
    }

    fun getLivePlayer(livePlayerId: String): ILivePlayer? = livePlayers[livePlayerId]

    fun destroyLivePlayer(
        context: Context,
        livePlayerId: String,
        livePlayerView: View
    ) {
        // An unknown id does nothing. The player's own teardown runs after it has left the map.
        livePlayers.remove(livePlayerId)?.onDestroyLivePlayer(context, livePlayerId, livePlayerView)
    }

    fun createLivePlayerContext(
        host: Host,
        livePlayer: ILivePlayer?,
        livePlayerView: View?,
        pageCore: PageCore?,
    ): LivePlayerContext? {
        // Stores nothing and returns null unless both player and view are non-null. The context is
        // keyed by the player's nativeViewId, not by the id used in the player map, and replaces
        // any earlier context under that key.
        return if (livePlayer != null && livePlayerView != null) {
            LivePlayerContext(host, livePlayer, livePlayerView, pageCore).also {
                livePlayerContexts[livePlayer.showNativeViewParams.nativeViewId] = it
            }
        } else {
            null
        }
    }
}
