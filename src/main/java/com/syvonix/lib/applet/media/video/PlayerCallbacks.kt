/*
 * Declares the interfaces through which a player reports buffering, completion, errors, info,
 * position, preparation, seek results, state and background playback, plus the log-folder setting
 * it is built with. Each extends IInterface, so an implementer must supply asBinder.
 */
package com.syvonix.lib.applet.media.video

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

// Callbacks a player sends to its listeners. They are binders, so RemoteCallbackList can hold them.

interface BackgroundPlaybackListener : IInterface {
    fun onBackgroundPlaybackChange(player: IPlayer, inBackground: Boolean)
}

interface BufferingUpdateListener : IInterface {
    fun onBufferingUpdate(player: IPlayer, percent: Int)
}

interface CompletionListener : IInterface {
    fun onCompletion(player: IPlayer)
}

interface ErrorListener : IInterface {
    fun onError(player: IPlayer, what: Int, extra: Int)
}

interface InfoListener : IInterface {
    fun onInfo(player: IPlayer, what: Int, extra: Int)
}

interface PositionChangeCallback : IInterface {
    fun onPositionChange(player: IPlayer, position: Int, duration: Int)
}

interface PreparedCallback : IInterface {
    fun onPrepared()

    /**
     * Subclassing this adapter supplies asBinder by returning the Binder itself, leaving only
     * onPrepared to implement.
     */
    abstract class PreparedCallbackAdapter : Binder(), PreparedCallback {
        override fun asBinder(): IBinder = this
    }
}

interface PreparedListener : IInterface {
    fun onPrepared(player: IPlayer)
}

interface SeekCompleteListener : IInterface {
    fun onSeekComplete(player: IPlayer)
}

interface StateChangeCallback : IInterface {
    fun onStateChange(player: IPlayer, state: Int)
}

/** What a player is set up with: the folder for its logs. */
interface PlayerEnv {
    val logDir: String
}

/**
 * Keeps the log folder exactly as passed; nothing here checks or creates that path.
 */
class PlayerConfig(override val logDir: String) : PlayerEnv
