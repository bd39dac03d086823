/*
 * Drives a single MediaPlayer through prepare, onPrepared and release. Calls that arrive before
 * preparation finishes are held back: play sets playWhenPrepared, and seek stores its position as
 * startTime, so onPrepared applies both. Each change of state goes to the owner as a named event
 * through notify. A lifecycle observer is registered on prepare and removed on stop, and it pauses
 * and resumes the audio with the screen.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * One audio of an applet, played by a MediaPlayer: a local path or a URL, from a start time, with
 * its loop, volume and rate. It pauses while the applet's screen is in the background and resumes
 * after, unless the user paused it. Stop releases the player; a later play prepares it again.
 */
internal class InnerAudioContext(
    private val owner: AudioContextOwner?,
    private val activity: Activity,
    private val host: Host,
    val id: String,
    private var src: String,
    private var startTime: Double,
    private var obeyMute: Boolean,
    private var autoplay: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var duration: Long?,
    private val onEnded: OnEndedCallback?
) {

    interface OnEndedCallback {
        fun onEnded()
    }

    /**
     * Null before the first prepare and after release. The prepared flag tells whether this player
     * has finished prepareAsync, since start, pause and seekTo are only sent after that.
     */
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenPrepared = false
    /**
     * Records who paused the audio. A pause sets exactly one of the two flags, and play clears
     * both.
     */
    private var pausedByUser = false
    private var pausedBySystem = false

    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            if (player?.isPlaying == true) {
                pause(user = false)
            }
        }

        // Audio the user paused stays paused, and only a system pause is undone when the screen
        // returns.
        override fun onResume() {
            if (pausedBySystem && !pausedByUser) {
                play()
            }
        }
    }

    init {
        if (autoplay) {
            prepare(true)
        }
    }

    /**
     * Loop, mute, volume, rate and duration are always stored. With the same src and startTime and
     * a live player, loop applies at once, volume and rate apply only while it plays, and autoplay
     * plays it. Any other change discards the player, and a new one is prepared only when autoplay
     * is set.
     */
    fun updateSource(
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMute: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long?
    ) {
        this.loop = loop
        this.obeyMute = obeyMute
        this.volume = volume
        this.playbackRate = playbackRate
        this.duration = duration
        val current = player
        if (src == this.src && startTime == this.startTime && current != null) {
            current.isLooping = loop
            if (prepared && current.isPlaying) applyVolumeAndRate(current)
            if (autoplay) play()
            return
        }
        this.src = src
        this.startTime = startTime
        this.autoplay = autoplay
        release()
        if (autoplay) {
            prepare(true)
        }
    }

    fun play() {
        pausedByUser = false
        pausedBySystem = false
        val current = player
        if (current == null) {
            prepare(true)
            return
        }
        // Preparation is still running, so the request is remembered instead of calling start on
        // an unprepared player.
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        if (!current.isPlaying) {
            applyVolumeAndRate(current)
            current.start()
            notify("play")
        }
    }

    fun pause(user: Boolean) {
        // Cleared first, so a play waiting on preparation is cancelled even when there is nothing
        // to pause yet.
        playWhenPrepared = false
        val current = player ?: return
        if (prepared && current.isPlaying) {
            current.pause()
            pausedByUser = user
            pausedBySystem = !user
            notify("pause")
        }
    }

    fun stop() {
        // The stop event is sent only when there was a player to release. The observer is removed
        // in either case, so a later resume of the screen no longer restarts this audio.
        if (player != null) {
            release()
            notify("stop")
        }
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /** Seeks to position (seconds); complete: tell the owner once the seek is done. */
    fun seek(user: Boolean, position: Double, complete: Boolean) {
        val current = player ?: return
        // Before preparation the position becomes startTime, which onPrepared seeks to, and no
        // seeking event is sent.
        if (!prepared) {
            startTime = position
            return
        }
        notify("seeking")
        current.setOnSeekCompleteListener { if (complete) notify("seeked") }
        // Converts seconds to truncated milliseconds: 12.3456 s becomes 12345 ms.
        current.seekTo((position * 1000).toInt())
        FLog.d(TAG, "seek $id to $position by user=$user")
    }

    private fun prepare(play: Boolean) {
        host.lifecycleRegistry.addObserver(lifecycleObserver)
        playWhenPrepared = play
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(src)
            mediaPlayer.isLooping = loop
            mediaPlayer.setOnPreparedListener { onPrepared(it) }
            mediaPlayer.setOnCompletionListener {
                if (!loop) {
                    notify("ended")
                    onEnded?.onEnded()
                }
            }
            mediaPlayer.setOnErrorListener { _, what, extra ->
                notify("error", JSONObject().put("errCode", what).put("errMsg", "MediaPlayer error $what/$extra"))
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            FLog.e(TAG, "prepare $src failed", e)
            release()
            notify("error", JSONObject().put("errCode", -1).put("errMsg", e.message))
        }
    }

    private fun onPrepared(mediaPlayer: MediaPlayer) {
        // A player released or replaced before its preparation finished is ignored.
        if (player !== mediaPlayer) return
        prepared = true
        // Reports the duration in seconds: a given or player duration of 183500 ms is reported as
        // 183.5.
        notify("canplay", JSONObject().put("duration", (duration ?: mediaPlayer.duration.toLong()) / 1000.0))
        if (startTime > 0) {
            mediaPlayer.seekTo((startTime * 1000).toInt())
        }
        if (playWhenPrepared) {
            playWhenPrepared = false
            play()
        }
    }

    private fun applyVolumeAndRate(mediaPlayer: MediaPlayer) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // With obeyMute set, a silent or vibrate ringer plays at level 0, while volume itself is
        // kept for later starts.
        val muted = obeyMute && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL
        val level = if (muted) 0f else volume
        mediaPlayer.setVolume(level, level)
        // A rate of 0 or below, or exactly 1, leaves the playback params as they are; 1.5 sets
        // speed 1.5.
        if (playbackRate > 0f && playbackRate != 1f) {
            mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate)
        }
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
        playWhenPrepared = false
    }

    private fun notify(state: String, data: JSONObject? = null) {
        owner?.onAudioStateChanged(id, state, data)
    }

    companion object {
        private const val TAG = "InnerAudioContext"
    }
}
