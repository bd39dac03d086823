/*
 * Pairs the player and controller embedded clients of one video so each can reach the other. Both
 * factory methods key a shared VideoEmbeddedClients holder by the "video-player-id" param,
 * creating it on first use, and store the new client in its slot, so either client can be created
 * first. The player client removes the pair by id when it is destroyed.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedWidgetManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {
    /**
     * Keyed by video player id; each holder carries at most one player client and one controller
     * client.
     */
    private val clientsMap by lazy {
        hashMapOf<String, VideoEmbeddedClients>()
    }

    fun createVideoPlayerClient(
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoPlayerEmbeddedClient? {
        val playerId = params["video-player-id"]
        // Without an id no client is made, and the caller gets null.
        if (playerId.isNullOrBlank()) {
            return null
        }

        // 需要的时候懒加载生成对象，保证共用。
        var videoEmbeddedClients = clientsMap[playerId]
        if (videoEmbeddedClients == null) {
            videoEmbeddedClients = VideoEmbeddedClients()
            clientsMap[playerId] = videoEmbeddedClients
        }
        val client = VideoPlayerEmbeddedClient(pageCore, params, widget, videoEmbeddedClients)
        // A second player client for the same id replaces the earlier one in the shared holder.
        videoEmbeddedClients.playerClient = client
        FLog.d(TAG, "createVideoPlayerEmbeddedClient $clientsMap")
        return client
    }

    fun createVideoControllerClient(
        embeddedManager: EmbeddedWidgetManager,
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        val playerId = params["video-player-id"]
        if (playerId.isNullOrBlank()) {
            return null
        }

        // 需要的时候懒加载生成对象，保证共用。
        var videoEmbeddedClients = clientsMap[playerId]
        if (videoEmbeddedClients == null) {
            videoEmbeddedClients = VideoEmbeddedClients()
            clientsMap[playerId] = videoEmbeddedClients
        }

        val client = VideoControllerEmbeddedClient(pageCore, params, widget, videoEmbeddedClients)
        // Stored before returning so a player client already waiting on this holder can attach to
        // it.
        videoEmbeddedClients.controllerClient = client
        FLog.d(TAG, "createVideoControllerEmbeddedClient $clientsMap")
        return client
    }

    /**
     * A later create call for the same id starts a fresh holder, with neither slot filled.
     */
    fun removeClient(videoPlayerId: String) {
        clientsMap.remove(videoPlayerId)
    }

    companion object {
        private const val TAG = "VideoEmbeddedClientsManager"
    }
}
