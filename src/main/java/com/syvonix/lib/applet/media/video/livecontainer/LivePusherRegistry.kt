/*
 * Keeps process-wide maps of live pushers by id and of their contexts by native view id. It
 * creates pushers by reflection from the class name the host registers under live-pusher. Pushers
 * and contexts are stored and removed independently. destroyLivePusher drops only the pusher
 * entry, and a context stays until removePusherContext is called with its native view id.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.pageview.PageCore

internal object LivePusherRegistry {

    private val livePushers = mutableMapOf<String, ILivePusher>()
    private val livePusherContexts = mutableMapOf<String, LivePusherContext>()

    fun createLivePusher(host: Host, livePusherId: String): ILivePusher? {
        // A second create with the same id replaces the stored pusher without destroying the
        // earlier one.
        return instantiateLivePusher(host)?.also {
            livePushers[livePusherId] = it
        }
    }

    fun getPusherContext(livePusherId: String) = livePusherContexts[livePusherId]
    fun removePusherContext(livePusherId: String) = livePusherContexts.remove(livePusherId)

    fun instantiateLivePusher(host: Host): ILivePusher? {
        var livePusher: ILivePusher? = null
        try {
            // Returns null when the host has no class map or no live-pusher entry.
            val ref = host.getComponentClassNames()?.get("live-pusher") ?: return null
            val clazz = Class.forName(ref)
            // 反射获取ILivePusher
            livePusher = try {
                // Tries a constructor that takes Host first. If the lookup, the call or the cast
                // throws, it falls back to the no-argument constructor.
                clazz.getConstructor(Host::class.java).newInstance(host) as ILivePusher
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (livePusher == null) {
                livePusher = clazz.newInstance() as ILivePusher
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return livePusher
    }

    fun getLivePusher(livePusherId: String): ILivePusher? = livePushers[livePusherId]

    fun destroyLivePusher(
        context: Context,
        livePusherId: String,
        livePusherView: View
    ) {
        // An unknown id does nothing. The pusher's own teardown runs after it has left the map.
        livePushers.remove(livePusherId)?.onDestroyLivePusher(context, livePusherId, livePusherView)
    }

    fun createLivePusherContext(
        host: Host,
        livePusher: ILivePusher?,
        livePusherView: View?,
        pageCore: PageCore?,
    ): LivePusherContext? {
        // Stores nothing and returns null unless both pusher and view are non-null. The context is
        // keyed by the pusher's nativeViewId, not by the id used in the pusher map, and replaces
        // any earlier context under that key.
        return if (livePusher != null && livePusherView != null) {
            LivePusherContext(host, livePusher, livePusherView, pageCore).also {
                livePusherContexts[livePusher.showNativeViewParams.nativeViewId] = it
            }
        } else {
            null
        }
    }
}
