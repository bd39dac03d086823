/*
 * Exposes voice playback and inner audio contexts to applets over the bridge. Two managers are
 * used. One has no owner and serves playVoice, pauseVoice and stopVoice; it tracks a single
 * current voice whose resolved path is also its context id. The other reports every state change
 * to the service JS bridge as onInnerAudio and is driven by the innerAudio method.
 * getAvailableAudioSources returns a fixed list, and events not recognized by invoke receive no
 * callback.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

class InnerAudioModule(
    private val host: Host
) : BaseApi(host.activity) {

    /**
     * Without an owner, voice contexts report no state changes to the applet.
     */
    private val innerAudioContextManager: InnerAudioContextManager by lazy {
        InnerAudioContextManager(null, host)
    }

    /**
     * The applet's audio contexts (innerAudio); their state changes go to the service as onInnerAudio.
     */
    private val audioContextManager: InnerAudioContextManager by lazy {
        InnerAudioContextManager(object : AudioContextOwner {
            override fun onAudioStateChanged(audioId: String, state: String, data: JSONObject?) {
                // The audioId and state keys are written into the supplied data object, replacing
                // any keys of the same name; a fresh object is used when data is null.
                host.sendToServiceJSBridge("onInnerAudio", (data ?: JSONObject()).put("audioId", audioId).put("state", state).toString())
            }
        }, host)
    }

    /**
     * Holds the resolved absolute path of the current voice, which is also its context id; null
     * means no voice is tracked.
     */
    private var currentFilePath: String? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_AVAILABLE_AUDIO_SOURCES -> getAvailableAudioSources(callback)
            API_STOP_VOICE -> stopVoice(callback)
            API_PAUSE_VOICE -> pauseVoice(callback)
            API_PLAY_VOICE -> playVoice(param, callback)
            API_INNER_AUDIO -> innerAudio(param, callback)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_PLAY_VOICE, API_PAUSE_VOICE, API_STOP_VOICE, API_GET_AVAILABLE_AUDIO_SOURCES, API_INNER_AUDIO)
    }

    /**
     * The list is constant and does not query the device.
     */
    private fun getAvailableAudioSources(callback: ICallback) {
        val ret = JSONObject()
        val audioSources = JSONArray()
        audioSources.put("auto")
        audioSources.put("mic")
        audioSources.put("camcorder")
        audioSources.put("voice_recognition")
        audioSources.put("voice_communication")
        ret.put("audioSources", audioSources)
        ret.put("errMsg", "getAvailableAudioSources:ok")
        callback.onSuccess(ret)
    }

    /**
     * Succeeds only when a non-blank current path is set. The context is stopped and dropped, and
     * the path is then cleared, so a second stopVoice in a row fails.
     */
    private fun stopVoice(callback: ICallback) {
        currentFilePath?.let {
            if (!it.isBlank()) {
                innerAudioContextManager.remove(it)
                currentFilePath = null
                callback.onSuccess(null)
                return
            }
        }
        callback.onFail()
    }

    /**
     * currentFilePath is kept, so a later playVoice with the same path reuses the existing
     * context.
     */
    private fun pauseVoice(callback: ICallback) {
        currentFilePath?.let {
            if (!it.isBlank()) {
                innerAudioContextManager.pause(it)
                callback.onSuccess(null)
                return
            }
        }
        callback.onFail()
    }

    private fun playVoice(param: JSONObject, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val filePath = resolveFilePath(param.optString(KEY_FILE_PATH))
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong returns 0 when the key is missing or not numeric. For example, duration "abc"
        // becomes 0 and fails with "duration invalid".
        val duration = param.optLong(KEY_DURATION)
        if (duration <= 0L) {
            callback.fail("duration invalid")
            return
        }
        var innerAudioContext = innerAudioContextManager.getContextById(filePath)
        if (innerAudioContext == null) {
            // Before switching to a new file, the previous voice's context is stopped and removed,
            // so only the latest voice stays in this manager.
            currentFilePath?.let {
                innerAudioContextManager.remove(it)
            }
            currentFilePath = filePath
            // The context is added with autoplay off, and the updateSource call that follows
            // starts it with autoplay on at time 0.0, volume 1 and rate 1.
            innerAudioContextManager.addContext(filePath, filePath, 0.0, false, false, 1f, 1f, duration, object : InnerAudioContext.OnEndedCallback {
                override fun onEnded() {
                    // currentFilePath is left set, so stopVoice after playback ends still reports
                    // success because remove finds nothing.
                    innerAudioContextManager.remove(filePath)
                }
            })
            innerAudioContextManager.updateSource(filePath, filePath, true, false, 0.0, false, 1f, 1f, duration)
            callback.onSuccess(null)
            return
        }
        // For a path that already has a context, it becomes current again and its source is
        // reapplied with autoplay on from 0.0.
        currentFilePath = filePath
        innerAudioContext.updateSource(filePath, true, false, 0.0, false, 1f, 1f, duration)
        callback.onSuccess(null)
    }

    /** innerAudio: method create, play, pause, stop, seek (position, seconds) or destroy, on the context audioId. */
    private fun innerAudio(param: JSONObject, callback: ICallback) {
        val id = param.optString("audioId")
        // A missing or unrecognized method falls to the else branch and fails with "unknown
        // method".
        when (param.optString("method")) {
            "create" -> audioContextManager.addContext(id, host.appConfig.getLocalFileAbsolutePath(context, param.optString("src")),
                param.optDouble("startTime", 0.0), param.optBoolean("autoplay"), param.optBoolean("loop"),
                param.optDouble("volume", 1.0).toFloat(), param.optDouble("playbackRate", 1.0).toFloat())
            "play" -> audioContextManager.play(id)
            "pause" -> audioContextManager.pause(id)
            "stop" -> audioContextManager.stop(id)
            "seek" -> audioContextManager.seek(id, param.optDouble("position", 0.0))
            "destroy" -> audioContextManager.remove(id)
            else -> return callback.fail("unknown method")
        }
        // Success is reported for every known method, even when no context has the given id,
        // because the manager ignores unknown ids.
        callback.onSuccess(null)
    }

    // Only local finfile:// paths are resolved; anything else yields null
    private fun resolveFilePath(filePath: String?): String? {
        return when {
            filePath.isNullOrBlank() -> null
            URLUtil.isNetworkUrl(filePath) -> null
            // The absolute path comes from the app config; playVoice still rejects it if it comes
            // back blank.
            filePath.startsWith("finfile://") -> host.appConfig.getLocalFileAbsolutePath(context, filePath)
            else -> null
        }
    }

    companion object {
        private const val API_STOP_VOICE = "stopVoice"
        private const val API_PAUSE_VOICE = "pauseVoice"
        private const val API_PLAY_VOICE = "playVoice"
        private const val API_GET_AVAILABLE_AUDIO_SOURCES = "getAvailableAudioSources"
        private const val API_INNER_AUDIO = "innerAudio"

        private const val KEY_FILE_PATH = "filePath"
        private const val KEY_DURATION = "duration"
    }
}
