package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.bridge.GameWebViewContainer
import com.syvonix.lib.applet.main.bridge.JsBridge
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import java.util.WeakHashMap

/**
 * The game runtime of an applet screen: loads the game frame, starts the game once its service is
 * ready and applies the game's config.
 */
class AppContext private constructor(private val activity: FinAppHomeActivity) {

    private val host: AppHost get() = activity.getAppHost()!!

    @get:JvmName("finAppInfo")
    val finAppInfo: FinAppInfo get() = host.finAppInfo

    fun getFinAppInfo(): FinAppInfo = finAppInfo

    val webViewManager: WebViewManager get() = host.finContext.getWebViewManager()

    private val game by lazy { GameWebViewContainer(activity, host, host.getAppAnyComponent().getApiManager()) }

    /** The bridge of the game's web view. */
    val jsBridge: JsBridge get() = game

    private val mainCanvasView by lazy { FrameLayout(activity) }

    private var gameStarted = false

    /** Shows the game's container and loads the game frame. */
    fun start() {
        val container = game.container
        if (container.parent == null) {
            (host.getContainerView() as ViewGroup).addView(
                container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        game.loadGameFrame()
    }

    fun onGameFrameReady(error: String?, isRetry: Boolean) {
        FLog.d(TAG, "game frame ready error=$error retry=$isRetry")
    }

    /** The game's service is ready: the game starts. */
    fun onServiceReady() {
        if (gameStarted) return
        gameStarted = true
        game.startGame()
    }

    fun onGameServiceReady() = onServiceReady()

    fun updateGameConfig(json: String) {
        startWithGameConfig(gSon.fromJson(json, GameConfig::class.java))
    }

    /** game.js is in: the game's launch has succeeded. */
    fun onGameJsInjected() {
        host.stateHolder.eventQueue.onLaunchFinished("cold_start", "", null)
    }

    fun startWithGameConfig(gameConfig: GameConfig): Boolean {
        activity.changeOrientation(
            if (gameConfig.deviceOrientation == "landscape") ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
        return true
    }

    /** The view the game's first canvas draws on. */
    fun getMainCanvasView(): View = mainCanvasView.also {
        if (it.parent == null) game.container.addView(it, 0)
    }

    companion object {
        private const val TAG = "AppContext"

        private val contexts = WeakHashMap<FinAppHomeActivity, AppContext>()

        @JvmStatic
        operator fun get(activity: FinAppHomeActivity): AppContext = contexts.getOrPut(activity) { AppContext(activity) }

        /** Drops the screen's game runtime when the screen is destroyed; the runtime holds the screen, so a weak key alone never frees it. */
        fun remove(activity: FinAppHomeActivity) {
            contexts.remove(activity)
        }
    }
}
