package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.bridge.JsBridge
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the game APIs of an applet screen reach: the game's bridge, its events, its fonts and its
 * orientation. State listeners hear true when the game goes to the background, false when back.
 */
class GameManager private constructor(private val activity: FinAppHomeActivity) {

    val jsBridge: JsBridge get() = AppContext[activity].jsBridge

    private val stateListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onResume() {
                stateListeners.forEach { it(false) }
            }

            override fun onPause() {
                stateListeners.forEach { it(true) }
            }
        })
    }

    /** Sends an event to the game's service script. */
    fun sendEvent(event: String, params: String?) {
        activity.runOnUiThread { jsBridge.sendToServiceJSBridge(event, params, null, null) }
    }

    /**
     * Loads a font file into the game's web view as a font face; returns its family name (the file
     * name without its extension). A file that is no font throws.
     */
    fun loadFont(file: File): String {
        Typeface.createFromFile(file)
        val family = file.nameWithoutExtension
        val css = "@font-face{font-family:'$family';src:url('file://${file.absolutePath}')}"
        val script = "javascript:(function(){var s=document.createElement('style');" +
                "s.textContent=${JSONObject.quote(css)};document.head.appendChild(s);})()"
        activity.runOnUiThread { jsBridge.executeJavaScript(script, null) }
        return family
    }

    /** Turns the screen: "landscape", "landscapeReverse", anything else portrait; then calls back. */
    fun setDeviceOrientation(value: String, onChanged: () -> Unit) {
        activity.runOnUiThread {
            activity.changeOrientation(
                when (value) {
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "landscapeReverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            )
            onChanged()
        }
    }

    fun addStateListener(listener: (Boolean) -> Unit) {
        stateListeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: (Boolean) -> Unit) {
        stateListeners.remove(listener)
    }

    companion object {
        private val managers = WeakHashMap<FinAppHomeActivity, WeakReference<GameManager>>()

        @JvmStatic
        fun obtain(activity: FinAppHomeActivity): GameManager =
            managers[activity]?.get() ?: GameManager(activity).also { managers[activity] = WeakReference(it) }
    }
}
