/*
 * Binds to a player service and caches one bound player per app id, page id and player id.
 * createPlayerContext adds a cache entry and fills it either by reusing an earlier player whose
 * sync value matches or by asking the service for a new one. obtainPlayerContext, getPlayerContext
 * and destroyPlayerContext look up entries by the same key. While a bind is pending, work waits in
 * onConnectedTasks until onServiceConnected stores the binder. All of this state lives in this
 * singleton and is read and written without locks.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.media.video.c0.BoundPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList
import com.syvonix.lib.applet.modules.ext.dispatch

object PlayerServiceManager {

    private const val TAG = "PlayerServiceManager"

    /**
     * Equality and hash use all three fields, so a player moved to another page or id must be
     * stored under a new key.
     */
    data class Key(
        val appId: String,
        val pageId: Int,
        val playerId: String
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Key
            if (appId != other.appId) return false
            if (pageId != other.pageId) return false
            if (playerId != other.playerId) return false
            return true
        }

        override fun hashCode(): Int {
            var result = appId.hashCode()
            result = 31 * result + pageId
            result = 31 * result + playerId.hashCode()
            return result
        }
    }

    /**
     * The player starts null so a cache entry can exist before the service callback delivers it;
     * release empties the entry but keeps the wrapper.
     */
    data class Wrapper(
        var player: BoundPlayer? = null
    ) {

        fun release() {
            player?.release()
            player = null
        }
    }

    /**
     * Null until the service connects, and cleared again by deathRecipient when the remote binder
     * dies.
     */
    internal var playerBinder: IPlayerService? = null
    internal val playerCache = HashMap<Key, Wrapper>()
    /**
     * Callbacks waiting for the connection; a non-empty queue is what isConnecting treats as a
     * bind in progress.
     */
    private var onConnectedTasks = LinkedList<Runnable>()

    /**
     * Clearing the binder makes isReady false, so the next bindService call binds again.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        playerBinder = null
    }
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            val playerService = IPlayerService.Stub.asInterface(iBinder)
            try {
                // linkToDeath throws if the binder is already dead; the error is only printed and
                // the binder is still stored.
                playerService.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            playerBinder = playerService
            // After the queued tasks are handed to dispatch, the queue is cleared, which also ends
            // the connecting state.
            onConnectedTasks.dispatch {
                it.run()
            }
            onConnectedTasks.clear()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) = Unit
    }

    /**
     * There are three paths: call onReady at once when ready, queue it behind a bind in progress,
     * or start a new bind and queue it. A context that is not an Activity returns without ever
     * calling onReady.
     */
    private fun bindService(context: Context, onReady: (IPlayerService) -> Unit) {
        if (isReady()) {
            onReady(playerBinder!!)
            return
        } else if (isConnecting()) {
            onConnectedTasks.add(Runnable {
                onReady(playerBinder!!)
            })
            return
        }

        val activity = context as? Activity ?: return
        try {
            val serviceClass = PlayerService.getCurrentProcessService(activity)
            val bindIntent = Intent(activity.applicationContext, serviceClass)
            activity.applicationContext.bindService(
                bindIntent,
                connection,
                Context.BIND_AUTO_CREATE
            )
            // Starting the service as well as binding keeps it running under Android rules even
            // after the binding ends.
            activity.applicationContext.startService(bindIntent)
            // The task is queued only after bindService returns; if binding throws, nothing is
            // queued and onReady never runs.
            onConnectedTasks.add(Runnable {
                onReady(playerBinder!!)
            })
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w(TAG, "bindService error:$e")
        }
    }

    private fun isConnecting(): Boolean {
        return onConnectedTasks.isNotEmpty()
    }

    /**
     * The service builds the player for the key, and the player is set up with the image loader
     * path as its log directory before it is handed back.
     */
    private fun obtainPlayer(host: Host, pageId: Int, playerId: String, onGet: (IPlayer) -> Unit) {
        val activity = host.activity
        bindService(activity) { playerService ->
            val player = playerService.getPlayer(host.appId, pageId, playerId)
            val logDir = StorageUtil.getImageLoaderPath(activity)
            player.setup(PlayerConfig(logDir))
            onGet(player)
        }
    }

    fun createPlayerContext(
        host: Host,
        pageId: Int,
        playerId: String,
        sync: String? = null,
        oldPlayer: BoundPlayer? = null,
        onGet: (BoundPlayer) -> Unit
    ) {
        val key = Key(host.appId, pageId, playerId)
        val wrapper = playerCache[key]

        if (wrapper == null) {
            // The empty entry marks this key as in use, so a second call does not create another
            // player and obtainPlayerContext can wait for it.
            playerCache[key] = Wrapper()

            // 页面传入了history player且指定了sync，则重用那个player实例
            if (oldPlayer != null && oldPlayer.isReusable() && sync == oldPlayer.getSync()) {
                // Reuse requires a reusable old player whose sync value equals the requested one;
                // for example, sync "a" with an old player's "a" moves that player to the new key.
                playerCache[key]?.player = oldPlayer

                // 从缓存中清除掉旧的上下文
                playerCache.remove(Key(host.appId, oldPlayer.currentPageId(), oldPlayer.playerId))

                // 解除绑定旧的页面
                oldPlayer.unbindPage()

                // 重绑定新的页面
                oldPlayer.updatePageId(pageId)
                oldPlayer.updatePlayerId(playerId)
                oldPlayer.setPageBound(true)

                onGet(oldPlayer)
            } else {
                // 创建新的player
                obtainPlayer(host, pageId, playerId) { player ->
                    val boundPlayer = BoundPlayer(host, player)
                    playerCache[key]?.player = boundPlayer
                    onGet(boundPlayer)
                }
                // If bindService gave up, the service is neither ready nor connecting, so the
                // empty entry is removed to let a later call try again.
                if (!isReady() && !isConnecting()) {
                    playerCache.remove(key)
                }
            }
        } else {
            // An entry whose player is still null does not call onGet, so only the first caller is
            // given the pending player.
            wrapper.player?.let {
                onGet(it)
            }
        }
    }

    fun obtainPlayerContext(
        appId: String,
        pageId: Int,
        playerId: String,
        onGet: BoundPlayer.() -> Unit
    ) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]

        if (wrapper == null) {
            FLog.d(
                TAG,
                "You need call createPlayerContext before obtainPlayerContext"
            )
        } else {
            // The lookup waits behind the creation task queued earlier, so the player is in place
            // when it runs.
            if (wrapper.player == null && isConnecting()) {
                onConnectedTasks.add(Runnable {
                    getPlayerContext(appId, pageId, playerId)?.let {
                        onGet(it)
                    }
                })
            } else {
                getPlayerContext(appId, pageId, playerId)?.let {
                    onGet(it)
                }
            }
        }
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): BoundPlayer? {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        return wrapper?.player
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]

        if (wrapper != null) {
            // Release is deferred while the player is still pending, so the player arriving later
            // is released instead of left behind.
            if (wrapper.player == null && isConnecting()) {
                onConnectedTasks.add(Runnable {
                    wrapper.release()
                    playerCache.remove(key)
                })
            } else {
                wrapper.release()
                playerCache.remove(key)
            }
        }
    }

    fun isReady(): Boolean {
        // True only when a binder is held and its remote process is still alive.
        return playerBinder?.asBinder()?.isBinderAlive == true
    }
}
