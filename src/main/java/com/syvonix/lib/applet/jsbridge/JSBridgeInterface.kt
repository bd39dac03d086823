/*
 * Exposes four JavascriptInterface entry points to the WebView's JavaScript and forwards each one
 * to an IJSBridge. Each call is logged unless its event is on a list of frequent events. The call
 * is then posted to the main thread. The exception is invokeHandler, which first asks invokeSync
 * and queues invoke only when that gives nothing back. For game hosts, innerAudio invokes go to a
 * lazily created background HandlerThread instead. The host lifecycle's onDestroy quits that
 * thread and marks the object destroyed, so the thread is never recreated.
 */
package com.syvonix.lib.applet.jsbridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException

class JSBridgeInterface(
    host: Host?,
    private val jsBridge: IJSBridge
) {
    /**
     * False when the host or its app info is null.
     */
    private val isGame: Boolean = host?.finAppInfo?.isGame() == true
    /**
     * Set only by releaseHandlerThread. After that, ensureHandlerThread creates nothing, handler
     * stays null and handler?.post drops innerAudio invokes.
     */
    private var destroyed = false
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        host?.lifecycleRegistry?.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                releaseHandlerThread()
            }
        })
    }

    /**
     * JavascriptInterface methods run off the main thread. The synchronous result returns to JS at
     * once. When it is null or empty, the same call is also queued to invoke.
     */
    @JavascriptInterface
    @Throws(InterruptedException::class, JSONException::class)
    fun invokeHandler(event: String?, params: String?, callbackId: Int): String? {
        if (shouldLog(event)) {
            FLog.d(jsBridge.getBridgeTag(),
                "invoke event:${event} params:${params} callbackId:${callbackId}")
        }
        val res = jsBridge.invokeSync(event, params)
        if (res.isNullOrEmpty()) {
            // For example, a game calling innerAudio with an empty sync result runs invoke on the
            // background thread rather than the main looper.
            if (isGame && event == "innerAudio") {
                ensureHandlerThread()
                handler?.post {
                    jsBridge.invoke(event, params, callbackId.toString())
                }
            } else {
                mainHandler.post {
                    jsBridge.invoke(event, params, callbackId.toString())
                }
            }
        }
        return res
    }

    @JavascriptInterface
    fun publishHandler(event: String?, params: String?, viewIds: String?) {
        if (shouldLog(event)) {
            FLog.d(jsBridge.getBridgeTag(), "publish event:${event} viewIds:${viewIds}")
        }
        mainHandler.post { jsBridge.publish(event, params, viewIds) }
    }

    @JavascriptInterface
    fun webInvokeHandler(event: String?, params: String?, callbackId: Int) {
        if (shouldLog(event)) {
            FLog.d(jsBridge.getBridgeTag(),
                "webInvoke event:${event} params:${params} callbackId:${callbackId}")
        }
        mainHandler.post {
            jsBridge.webInvoke(event, params, callbackId.toString())
        }
    }

    @JavascriptInterface
    fun webPublishHandler(event: String?, params: String?, viewIds: String?) {
        if (shouldLog(event)) {
            FLog.d(jsBridge.getBridgeTag(), "webPublish event:${event} viewIds:${viewIds}")
        }
        mainHandler.post { jsBridge.webPublish(event, params, viewIds) }
    }

    /**
     * Synchronized with releaseHandlerThread, so a destroy racing a JS call cannot leave a started
     * thread behind after release.
     */
    @Synchronized
    private fun ensureHandlerThread() {
        if (!destroyed && handlerThread == null) {
            val handlerThread = HandlerThread("JSInterface-HandlerThread")
            handlerThread.start()
            handler = Handler(handlerThread.looper)
            this.handlerThread = handlerThread
        }
    }

    @Synchronized
    private fun releaseHandlerThread() {
        destroyed = true
        // quitSafely lets messages that are already due run before the looper stops.
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
    }

    /**
     * High-frequency events are kept out of debug logging, and every other event is logged.
     */
    private fun shouldLog(event: String?) = when (event) {
        "custom_event_vdSync", "custom_event_vdSyncBatch", "addPerformance",
        "reportApmMonitor", "custom_event_consoleForwardLogs", "updateTraceEvents" -> false
        else -> true
    }
}
