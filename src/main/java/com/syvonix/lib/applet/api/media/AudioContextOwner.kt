package com.syvonix.lib.applet.api.media

import org.json.JSONObject

/**
 * Hears the state changes of the audio contexts it owns (canplay, play, pause, stop, ended,
 * seeking, seeked, error).
 */
internal interface AudioContextOwner {
    fun onAudioStateChanged(audioId: String, state: String, data: JSONObject?)
}
