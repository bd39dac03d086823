/*
 * Supplies the engine implementation: a private wrapper that forwards each call to one platform
 * MediaPlayer, created together with the wrapper. The wrapper keeps the requested speed itself,
 * because playback parameters are applied only while playing; start applies the stored speed
 * again. Platform callbacks are adapted so that listeners receive the wrapper instead of the raw
 * player.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import java.io.File

/** Hands out the media engine: the platform [MediaPlayer]. */
object FinMediaPlayerClient {

    /**
     * Each call builds a new wrapper, and with it a new MediaPlayer, which the caller must
     * release.
     */
    fun getMediaPlayer(): AbsFinMediaPlayer = SystemMediaPlayer()

    private class SystemMediaPlayer : AbsFinMediaPlayer() {
        private val player = MediaPlayer()
        // Last speed requested through setSpeed, even when it was not applied yet; the speed
        // getter reads this value, not the player.
        private var speedValue = 1f

        override val tag: String get() = "MediaPlayer"
        override val currentPosition: Int get() = player.currentPosition
        override val duration: Int get() = player.duration
        override val videoWidth: Int get() = player.videoWidth
        override val videoHeight: Int get() = player.videoHeight
        override val speed: Float get() = speedValue
        override val isLooping: Boolean get() = player.isLooping
        override val isPlaying: Boolean get() = player.isPlaying

        override fun setAudioAttributes(attributes: AudioAttributes) = player.setAudioAttributes(attributes)

        override fun setDataSource(context: Context, source: String?) {
            // A null source returns without touching the player, so it keeps whatever data source
            // it had.
            val src = source ?: return
            if (src.startsWith("/")) {
                player.setDataSource(File(src).absolutePath)
            } else {
                player.setDataSource(context, Uri.parse(src))
            }
        }

        // Each platform listener is replaced, so calling this again drops the previous listener
        // entirely.
        override fun setPlayerListener(listener: PlayerListener) {
            player.setOnPreparedListener { listener.onPrepared(this) }
            player.setOnInfoListener { _, what, extra -> listener.onInfo(this, what, extra) }
            player.setOnBufferingUpdateListener { _, percent -> listener.onBufferingUpdate(this, percent) }
            player.setOnSeekCompleteListener { listener.onSeekComplete(this) }
            player.setOnVideoSizeChangedListener { _, w, h -> listener.onVideoSizeChanged(w, h) }
            player.setOnCompletionListener { listener.onCompletion(this) }
            // The listener's result is returned to the platform; under the MediaPlayer contract a
            // false result makes it call the completion listener afterwards.
            player.setOnErrorListener { _, what, extra -> listener.onError(this, what, extra, "MediaPlayer error $what, $extra") }
        }

        override fun prepare() = player.prepare()
        override fun prepareAsync() = player.prepareAsync()
        override fun start() {
            player.start()
            // After player.start isPlaying is true, so setSpeed now actually applies a rate that
            // was stored while paused; 1.0 is skipped because it is the player's default.
            if (speedValue != 1f) setSpeed(speedValue)
        }
        override fun pause() = player.pause()
        override fun stop() = player.stop()
        override fun reset() = player.reset()
        override fun release() = player.release()
        // SEEK_CLOSEST seeks to the frame nearest msec rather than to the nearest sync frame.
        override fun seekTo(msec: Long) = player.seekTo(msec, MediaPlayer.SEEK_CLOSEST)
        override fun setLooping(looping: Boolean) {
            player.isLooping = looping
        }

        // While paused only the value is stored: setSpeed(1.5f) then start() first resumes
        // playback and then sets the rate to 1.5.
        override fun setSpeed(speed: Float) {
            speedValue = speed
            if (player.isPlaying) {
                player.playbackParams = player.playbackParams.setSpeed(speed)
            }
        }

        override fun setSurface(surface: Surface?) = player.setSurface(surface)
        override fun setVolume(left: Float, right: Float) = player.setVolume(left, right)
    }
}
