/*
 * A binder that routes getPlayer calls to one AppPlayerManager per appId, created on first request
 * and kept in a map. ageIncrease ticks every manager; a manager whose age reaches its limit
 * removes itself through releaseAppPlayerManager.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.IBinder

import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

import java.util.HashMap

class PlayerBinder(val service: PlayerService) : IPlayerService.Stub() {

    private val appPlayerManagerMap = HashMap<String, AppPlayerManager>()

    private val deathRecipient = IBinder.DeathRecipient { }

    init {
        linkToDeath(deathRecipient, 0)
    }

    @Synchronized
    private fun ageIncrease() {
        // A copy is iterated because a manager's ageIncrease can call releaseAppPlayerManager,
        // which removes entries from the map during the loop.
        val copy = HashMap(appPlayerManagerMap)
        for ((_, value) in copy) {
            value.ageIncrease()
        }
    }

    @Synchronized
    private fun obtainAppPlayerManager(appId: String): AppPlayerManager {
        var ret = appPlayerManagerMap[appId]
        if (ret == null) {
            ret = AppPlayerManager(this, appId)
            appPlayerManagerMap[appId] = ret
        }
        return ret
    }

    override fun getPlayer(appId: String, pageId: Int, playerId: String): IPlayer {
        return obtainAppPlayerManager(appId).getIPlayer(pageId, playerId)
    }

    fun releaseAppPlayerManager(appId: String) {
        // Called by a manager when it ages out or loses its last player.
        appPlayerManagerMap.remove(appId)
    }

    companion object {
        private const val TAG = "PlayerBinder"
        const val AGE_CHANGE_PERIOD = 15000L
    }
}
