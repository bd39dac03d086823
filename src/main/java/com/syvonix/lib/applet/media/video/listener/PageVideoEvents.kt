package com.syvonix.lib.applet.media.video.listener

import android.os.Binder
import android.os.IBinder
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoListener as PlayerInfoListener
import com.syvonix.lib.applet.media.video.ErrorListener as PlayerErrorListener
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateChangeCallback
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.pageview.PageCore

/** The player's callbacks, as binders the player service keeps, handed to this package's listeners for [view]'s page. */
internal fun IPlayer.sendVideoEvents(pageCore: PageCore, view: VideoPlayer) {
    val states = StateListener(pageCore)
    val time = TimeUpdateListener(pageCore)
    val error = ErrorListener(pageCore)
    val info = InfoListener(pageCore)
    val progress = ProgressListener(pageCore)
    val seeked = SeekedListener(pageCore)
    setOnStateChangeCallback(object : Binder(), StateChangeCallback {
        override fun asBinder(): IBinder = this
        override fun onStateChange(player: IPlayer, state: Int) = states.onStateChanged(view, state)
    })
    setOnPositionChangeCallback(object : Binder(), PositionChangeCallback {
        override fun asBinder(): IBinder = this
        override fun onPositionChange(player: IPlayer, position: Int, duration: Int) = time.onTimeUpdate(view, position, duration)
    })
    setOnErrorListener(object : Binder(), PlayerErrorListener {
        override fun asBinder(): IBinder = this
        override fun onError(player: IPlayer, what: Int, extra: Int) = error.onError(view, what, extra, null)
    })
    setOnInfoListener(object : Binder(), PlayerInfoListener {
        override fun asBinder(): IBinder = this
        override fun onInfo(player: IPlayer, what: Int, extra: Int) = info.onInfo(view, what, extra)
    })
    setOnBufferingUpdateListener(object : Binder(), BufferingUpdateListener {
        override fun asBinder(): IBinder = this
        override fun onBufferingUpdate(player: IPlayer, percent: Int) = progress.onProgress(view, percent)
    })
    setOnSeekCompleteListener(object : Binder(), SeekCompleteListener {
        override fun asBinder(): IBinder = this
        override fun onSeekComplete(player: IPlayer) = seeked.onSeeked(view)
    })
}
