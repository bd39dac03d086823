/*
 * Hosts a same-layer video player inside an embedded widget and keeps the player, its render
 * surface and its controller client tied together. Construction parses PlayerOptions from the
 * "data" param, asks the page on the UI thread to insert the player, then polls the player service
 * until the player exists. Once found, the player gets the controller client as its callback and
 * is bound to the surface, whichever arrives later. A fullscreen callback swaps in the player it
 * reports and rebinds. onDestroy stops polling, releases the renderer, drops the client pair and
 * unregisters the callback.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import android.view.Surface
import com.syvonix.lib.applet.controller.ActivityController
import com.syvonix.lib.applet.controller.FullscreenHandlerProvider
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerBase
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoPlayerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoClients: VideoEmbeddedClients
) : EmbeddedWidgetClient(pageCore, params, widget) {

    /**
     * Set either by the polling in initPlayer or by a matching fullscreen callback, which can
     * replace it with the player passed there.
     */
    var videoPlayer: VideoPlayer? = null
        private set
    private var surface: Surface? = null
    /**
     * Checked by the polling loop so it stops after onDestroy.
     */
    private var destroyed = false
    /**
     * Initialized only when "data" parses; onDestroy checks isInitialized before unregistering.
     */
    private lateinit var onFullscreenStateCallback: PlayerWindowManager.OnFullscreenStateCallback

    init {
        initPlayer()
    }

    private fun initPlayer() {
        params["data"]?.takeIf { !it.isNullOrBlank() }?.let { strData ->
            val playerOptions = try {
                gSon.fromJson(strData, PlayerOptions::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            // Missing or unparseable options leave videoPlayer null and register no fullscreen
            // callback.
            if (playerOptions == null) {
                return
            }
            val targetPlayerId = playerOptions.videoPlayerId
            val appId = pageCore.host.appId
            pageCore.activity.runOnUiThread {
                playerOptions.sameLayer = true
                pageCore.invokeEvent(pageCore.pageWebView, "insertVideoPlayer", gSon.toJson(playerOptions), null)
            }

            onFullscreenStateCallback = object : PlayerWindowManager.OnFullscreenStateCallback {
                override fun onFullscreenStateChanged(
                    errCode: Int,
                    videoPlayer: VideoPlayer,
                    playerId: String,
                    isFullscreen: Boolean,
                    position: Int
                ) {
                    FLog.d(TAG, "onFullscreenStateChanged $errCode, $playerId, $isFullscreen, $position")
                    // The callback is registered with PlayerWindowManager, which may report other
                    // players, so only events for this widget's player id go on.
                    if (playerId != targetPlayerId) {
                        FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                        return
                    }

                    val host = pageCore.host
                    if (host is AppHost) {
                        FullscreenHandlerProvider.obtain(host).apply {
                            // Only an ActivityController handler switches fullscreen; any other
                            // handler type is left as is.
                            when (this) {
                                is ActivityController -> {
                                    if (isFullscreen) {
                                        this.enterFullscreen()
                                    } else {
                                        exitFullscreen()
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }

                    this@VideoPlayerEmbeddedClient.videoPlayer = videoPlayer

                    FLog.d(
                        TAG,
                        "onFullscreenStateChanged ${videoPlayer == PlayerWindowManager.obtainPlayerWindow(host).getFullscreenPlayer()}"
                    )

                    // The page flag and the refreshSystemUi and refreshLayout calls below follow
                    // the new state.
                    pageCore.videoEmbeddedFullScreen = isFullscreen

                    host.pageView?.let { page ->
                        if (page is AppPage) {
                            page.refreshSystemUi()
                            page.refreshLayout()
                        }
                    }

                    // Rebinds the stored surface to the player reported by the callback, which
                    // just replaced videoPlayer.
                    bindSurfaceToPlayer()
                }
            }

            PlayerWindowManager.registerOnFullscreenStateCallback(onFullscreenStateCallback)

            // 确保 videoPlayer 有效后，设定回调。
            // if videoPlayer not available, waiting for it to be created.
            fun loadVideoPlayer() {
                if (destroyed) {
                    return
                }
                // The player is looked up by app id, page core id and player id together.
                val playerService = PlayerServiceManager.getPlayerContext(
                    appId,
                    pageCore.pageCoreId,
                    targetPlayerId
                )
                val videoPlayer = playerService?.videoPlayer
                FLog.d(TAG, "getVideoPlayer videoPlayer: $videoPlayer")
                if (videoPlayer == null) {
                    // Retries every 20 ms until the player context for this app, page and player
                    // id returns a player or the widget is destroyed.
                    pageCore.postDelayed({ loadVideoPlayer() }, 20)
                } else {
                    this.videoPlayer = videoPlayer
                    // The callback is attached before the surface is bound, and both need
                    // videoPlayer already set.
                    setupControllerCallback()
                    bindSurfaceToPlayer()
                }
            }

            loadVideoPlayer()
        }
    }

    private fun setupControllerCallback() {
        val videoControllerEmbeddedClient: VideoControllerEmbeddedClient? =
            videoClients.controllerClient
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $videoControllerEmbeddedClient")
        // If the controller client does not exist yet, a listener on the shared holder waits for
        // it.
        if (videoControllerEmbeddedClient == null) {
            /*-- make sure that you get videoController client --*/
            videoClients.setOnVideoControllerAvailableListener(object :
                VideoEmbeddedClients.OnVideoControllerAvailableListener {
                override fun onVideoControllerEmbeddedClientAvailable(videoControllerEmbeddedClient: VideoControllerEmbeddedClient) {
                    FLog.d(
                        TAG,
                        "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $videoControllerEmbeddedClient"
                    )
                    // The listener clears itself first, so the callback is attached only once.
                    videoClients.setOnVideoControllerAvailableListener(null)
                    setPlayerCallback(videoControllerEmbeddedClient)
                }
            })
        } else {
            // setup callback immediately
            setPlayerCallback(videoControllerEmbeddedClient)
        }
    }

    override fun getWidgetId(): String? {
        return videoPlayer?.playerId
    }

    /**
     * Setting destroyed stops any pending loadVideoPlayer retry at its next run.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        videoPlayer?.let {
            it.renderer?.release()
        }
        videoPlayer?.let {
            val playerId = it.playerId
            // Removing by the player's id drops both clients' shared holder from the manager.
            pageCore.embeddedManager.videoEmbeddedClientsManager.removeClient(playerId)
        }
        if (::onFullscreenStateCallback.isInitialized) {
            PlayerWindowManager.unregisterOnFullscreenStateCallback(onFullscreenStateCallback)
        }
        // Detaches the controller client as the player's callback.
        setPlayerCallback(null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surface?.let {
            this.surface = it
            // Binding is delayed 1000 ms; if the player is not found yet, loadVideoPlayer binds
            // when it is.
            pageCore.postDelayed({ bindSurfaceToPlayer() }, 1000)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // Releases the renderer but keeps the stored surface, which a later bind may reuse.
        videoPlayer?.let {
            it.renderer?.release()
        }
    }

    /**
     * Does nothing while videoPlayer is still null.
     */
    private fun setPlayerCallback(videoPlayerCallback: VideoPlayerBase.VideoPlayerCallback?) {
        val videoPlayer = videoPlayer
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $videoPlayer, $videoPlayerCallback")
        videoPlayer?.setCallback(videoPlayerCallback)
    }

    /**
     * Needs both a player and a stored surface, so the polling, the fullscreen callback and
     * onSurfaceCreated each call it and only the one that comes last binds.
     */
    private fun bindSurfaceToPlayer() {
        if (videoPlayer != null && surface != null) {
            videoPlayer?.let {
                surface?.let { s -> it.renderer?.bindSurface(s) }
            }
        }
    }

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }
}
