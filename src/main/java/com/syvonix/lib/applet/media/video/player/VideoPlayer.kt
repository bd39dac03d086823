package com.syvonix.lib.applet.media.video.player

/** A video player as its page events see it; times in ms. */
interface VideoPlayer {
    val playerId: String
    val currentPosition: Int
    val duration: Int
    val videoWidth: Int
    val videoHeight: Int

    interface StateListener {
        fun onStateChanged(videoPlayer: VideoPlayer, state: Int)
    }

    interface InfoListener {
        fun onInfo(videoPlayer: VideoPlayer, what: Int, extra: Int)
    }

    interface ErrorListener {
        fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, errorMsg: String?)
    }

    interface ProgressListener {
        fun onProgress(videoPlayer: VideoPlayer, buffered: Int)
    }

    interface SeekedListener {
        fun onSeeked(videoPlayer: VideoPlayer)
    }

    interface TimeUpdateListener {
        fun onTimeUpdate(videoPlayer: VideoPlayer, currentTime: Int, duration: Int)
    }
}
