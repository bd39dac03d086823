/*
 * Declares the contract a playback engine fulfils: read-only state properties, control calls for
 * loading, preparing, playing, seeking and releasing, and a listener through which the engine
 * reports events. Callers drive playback through the abstract calls and receive results
 * asynchronously through the single registered listener.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.AudioAttributes
import android.view.Surface

/** The media engine under [MediaPlayerProxy]. */
abstract class AbsFinMediaPlayer {

    abstract val tag: String
    abstract val currentPosition: Int
    abstract val duration: Int
    abstract val videoWidth: Int
    abstract val videoHeight: Int
    /**
     * The playback rate the engine reports, where 1.0 is normal speed.
     */
    abstract val speed: Float
    abstract val isLooping: Boolean
    abstract val isPlaying: Boolean

    abstract fun setAudioAttributes(attributes: AudioAttributes)
    abstract fun setDataSource(context: Context, source: String?)
    abstract fun setPlayerListener(listener: PlayerListener)
    abstract fun prepare()
    abstract fun prepareAsync()
    abstract fun start()
    abstract fun pause()
    abstract fun stop()
    abstract fun reset()
    abstract fun release()
    abstract fun seekTo(msec: Long)
    abstract fun setLooping(looping: Boolean)
    abstract fun setSpeed(speed: Float)
    abstract fun setSurface(surface: Surface?)
    abstract fun setVolume(left: Float, right: Float)

    /**
     * Every callback except onVideoSizeChanged receives the engine that raised the event, so one
     * listener object can tell engines apart.
     */
    interface PlayerListener {
        fun onPrepared(mp: AbsFinMediaPlayer)
        // The Boolean result is passed back to whatever raised the event, so its meaning follows
        // the engine's own contract.
        fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean
        fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int)
        fun onSeekComplete(mp: AbsFinMediaPlayer)
        fun onVideoSizeChanged(width: Int, height: Int)
        fun onCompletion(mp: AbsFinMediaPlayer)
        fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, desc: String?): Boolean
    }
}
