/*
 * Wraps one AbsFinMediaPlayer behind the IPlayer binder interface, keeps its own integer state
 * machine, and sends every change to remote callback lists. Client calls first pass state guards,
 * then act on the underlying player, then call setState. setState manages audio focus, the
 * noisy-audio receiver, the 250 ms position ticker and background-playback notifications. Player
 * events come back through PlayerListenerImpl, which moves the state and forwards each event to
 * its own callback lists. Every callback list holds a weak reference to the proxy and releases the
 * proxy when a remote callback's process dies or the list is killed. Two proxies are equal when
 * pageId and playerId match.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.view.Surface
import com.syvonix.lib.applet.media.video.BackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.CompletionListener
import com.syvonix.lib.applet.media.video.ErrorListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoListener
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.media.video.PreparedListener
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateChangeCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import com.syvonix.lib.applet.modules.ext.isNotEmpty

/**
 * 播放器代理，封装 [AbsFinMediaPlayer] 并向远程回调分发状态与进度
 */
class MediaPlayerProxy(
    private val pageId: Int,
    private val playerId: String,
    private val apm: AppPlayerManager
) :
    IPlayer.PlayerBase() {
    companion object {
        private const val TAG = "MediaPlayerProxy"

        //设置监听事件周期
        private const val POSITION_UPDATE_PERIOD = 250L
    }

    /**
     * Title, cover and cover bitmap are only kept so that apm can show them in the
     * background-playback notification.
     */
    private var title: String? = null
    private var coverUrl: String? = null
    /**
     * A positive value caps getDuration. Zero or below, including the -1 written by release, means
     * no cap.
     */
    private var userSetDuration = 0
    private var coverBitmap: Bitmap? = null
    /**
     * Stays uninitialized until setup receives a non-null env. isSetup checks for that, so it is
     * never reassigned.
     */
    private lateinit var playerEnv: PlayerEnv

    /**
     * Set only when setDataSource actually feeds the player in state 0. It is reused to reload the
     * same media after stop.
     */
    private var source: String? = null
    /**
     * One-shot callback from prepareAsyncWithCallback. onPrepared in PlayerListenerImpl invokes it
     * once and then clears it.
     */
    private var onPrepared: PreparedCallback? = null
    /**
     * The last looping and mute values requested by clients. They are re-applied to the player
     * each time the state becomes 1.
     */
    private var isLooping: Boolean = false
    private var isMuted: Boolean = false
    /**
     * Set by stop and by completion. The next start or prepareAsync then reloads source and clears
     * this flag first.
     */
    private var hasStopped = false // 流已停止播放

    // 播放器状态：-1 出错，0 空闲，1 已设置数据源，2 准备中，3 已准备，4 播放中，5 暂停，6 停止，7 播放完成，8 已结束
    private var state = 0
    /**
     * Remote listener lists. Each list is created with this proxy and releases it if a registered
     * callback's process dies.
     */
    private val stateCallback = MyRemoteCallbackList<StateChangeCallback>(this)
    private var positionCallback = MyRemoteCallbackList<PositionChangeCallback>(this)
    /**
     * Posts to the main looper, so position ticks always run on the main thread, whichever thread
     * starts them.
     */
    private val positionUpdateHandler = Handler(Looper.getMainLooper())

    // 分发当前播放进度
    private val positionUpdateRun = object : Runnable {
        // Dispatches the position first, then reschedules only while the flag is still set, so
        // stopUpdatePosition ends the loop even if a tick is running. Removing before posting
        // keeps at most one pending tick.
        override fun run() {
            positionCallback.execute("positionCallback") {
                it.onPositionChange(this@MediaPlayerProxy, currentPosition, duration)
            }
            synchronized(positionUpdateHandler) {
                if (isPositionUpdating) {
                    positionUpdateHandler.removeCallbacks(this)
                    positionUpdateHandler.postDelayed(this, POSITION_UPDATE_PERIOD)
                }
            }
        }
    }

    /**
     * Guarded by the positionUpdateHandler monitor in start/stopUpdatePosition and in the
     * runnable.
     */
    private var isPositionUpdating = false

    /**
     * Lazy, so the check runs on first access and keeps that result for the life of the proxy. For
     * example, "a/live.M3U8" and "x.m3u8?t=1" both match, because the comparison ignores case.
     */
    private val isM3u8 by lazy {
        source?.endsWith(".m3u8", true) == true || source?.contains(".m3u8?", true) == true
    }
    private var playbackSpeed: Float = 1f

    /**
     * Bridges player events into this proxy and owns the per-event remote listener lists.
     */
    private val mediaListeners = PlayerListenerImpl(this)

    /**
     * Nulled by release. Every later call then falls through its null-safe access and does
     * nothing.
     */
    private var mediaPlayer: AbsFinMediaPlayer? = null

    // 是否正处于后台播放流程
    @Volatile
    private var isInBackgroundPlayback = false

    /**
     * Notified on every start or stop of background playback with the new flag value.
     */
    private val backgroundPlaybackListener =
        MyRemoteCallbackList<BackgroundPlaybackListener>(this)

    /**
     * Registered only while the state is 4 (playing). setState toggles it on every state change.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        private var isActive = false

        // Idempotent, because registering twice or unregistering a receiver that is not registered
        // would make the platform throw. The flag tracks which of the two happened last.
        @Synchronized
        fun setActive(active: Boolean) {
            if (isActive == active) {
                return
            }
            val context = apm.context
            if (active) {
                context.registerReceiverCompat(
                    this,
                    IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    context.broadcastPermission(),
                    null
                )
            } else {
                context.unregisterReceiver(this)
            }
            isActive = active
        }

        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Focus is requested when playback starts and abandoned on any other state change.
     */
    private val audioManager: AudioManager =
        apm.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Mutes on transient focus loss and unmutes on regain, but only if the mute was its own. A
     * mute the user set stays in place.
     */
    private val audioListener = object : AudioManager.OnAudioFocusChangeListener {
        // Distinguishes a focus-driven mute from a user mute. Without it, a regain of focus would
        // clear a mute the user asked for.
        private var mutedTemporary = false

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    muteIfLossAudioFocus()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    muteIfLossAudioFocus()
                }
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    recoveryIfTemporyMuted()
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    recoveryIfTemporyMuted()
                }
            }
        }

        // Skips when the user has already muted. setMuted also sets isMuted, so a second loss
        // before regain is ignored as well.
        fun muteIfLossAudioFocus() {
            if (mutedTemporary || isMuted) {
                return
            }
            setMuted(true)
            mutedTemporary = true
        }

        fun recoveryIfTemporyMuted() {
            if (!mutedTemporary) {
                return
            }
            setMuted(false)
            mutedTemporary = false
        }
    }

    /**
     * Obtains the player from FinMediaPlayerClient and tags its audio as music-stream media for
     * movie content before any data source is set.
     */
    init {
        if (mediaPlayer == null) {
            val mp = FinMediaPlayerClient.getMediaPlayer()
            setState(0)
            val audioAttributes = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            mp.setAudioAttributes(audioAttributes)
            mediaPlayer = mp
        }
    }

    /**
     * While in background playback, states 4, 5 and 6 refresh the notification and state 8 hides
     * it. Other states leave it unchanged.
     */
    private fun dispatchStateChangeForBackgroundPlayback(newState: Int) {
        if (isInBackgroundPlayback) {
            when (newState) {
                4, 5, 6 -> apm.updateNotify(
                    this
                )
                8 -> apm.hideNotify(this)
            }
        }
    }

    /**
     * Stops the ticker before releasing, so a pending tick does not query a released player.
     */
    private fun internalRelease() {
        stopUpdatePosition()
        mediaPlayer?.release()
    }

    private fun isSetup(): Boolean = this::playerEnv.isInitialized

    /**
     * Does nothing when the state is unchanged, so repeated calls fire no callbacks. The field is
     * assigned before callbacks run, so listeners reading getState see the new value.
     */
    private fun setState(newState: Int) {
        if (state != newState) {
            noisyReceiver.setActive(newState == 4)
            if (newState == 4) {
                audioManager.requestAudioFocus(
                    audioListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            } else {
                audioManager.abandonAudioFocus(audioListener)
            }
            state = newState
            // Callbacks receive newState, not state. A nested setState inside a branch below could
            // already have moved state further.
            stateCallback.execute("stateCallback") { it.onStateChange(this, newState) }
            if (isInBackgroundPlayback) {
                dispatchStateChangeForBackgroundPlayback(state)
            }
            when (newState) {
                // Completion is transient: state goes 7 to 8 through the recursive call, then
                // reset moves it to 0. For example, a client listening on completion ends with
                // state 0 and hasStopped set. When not looping, a final tick reports position
                // equal to duration, and the ticker stops.
                7 -> {
                    hasStopped = true
                    if (!isLooping) {
                        positionCallback.execute("positionCallback") {
                            it.onPositionChange(this, this.duration, this.duration)
                        }

                        stopUpdatePosition()
                    }
                    setState(8)
                    reset()
                }
                // Re-applies the stored speed, because setPlaybackSpeed only touches the player
                // while playing. It also undoes a focus-driven mute, since focus was just
                // requested.
                4 -> {
                    setPlaybackSpeed(playbackSpeed)
                    audioListener.recoveryIfTemporyMuted()
                    startUpdatePosition()
                }
                5, 6, 8, -1 -> {
                    stopUpdatePosition()
                }
                // After a data source is set, pushes the cached looping and mute flags to the
                // player.
                1 -> {
                    isLooping?.let {
                        setLooping(it)
                    }
                    isMuted?.let {
                        setMuted(it)
                    }
                }
            }
        }
    }

    /**
     * Idempotent. The first tick fires one period after start, not immediately.
     */
    private fun startUpdatePosition() {
        synchronized(positionUpdateHandler) {
            if (isPositionUpdating) return
            isPositionUpdating = true
            positionUpdateHandler.removeCallbacks(positionUpdateRun)
            positionUpdateHandler.postDelayed(positionUpdateRun, POSITION_UPDATE_PERIOD)
        }
    }

    private fun stopUpdatePosition() {
        synchronized(positionUpdateHandler) {
            if (!isPositionUpdating) return
            isPositionUpdating = false
            positionUpdateHandler.removeCallbacks(positionUpdateRun)
        }
    }

    /**
     * Proxies match on pageId and playerId, the same pair hashCode uses. For other types it falls
     * back to the inherited equality.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is MediaPlayerProxy) {
            return pageId == other.pageId && playerId == other.playerId
        }
        return super.equals(other)
    }

    /**
     * Reports 0 in the error state and for HLS sources. Any exception from the player is logged
     * and also reported as 0.
     */
    override fun getCurrentPosition(): Int {
        if (state == -1)
            return 0
        // 直播不支持进度条
        if (isM3u8) {
            return 0
        }
        return try {
            mediaPlayer?.currentPosition ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            0
        }
    }

    /**
     * Reports 0 before preparation finishes (states 0, 1, 2) and on error. When the caller has set
     * a positive duration, the smaller value wins. For example, a user value of 30000 with a
     * player value of 60000 gives 30000.
     */
    override fun getDuration(): Int {
        if (state in listOf(
                0,
                1,
                2,
                -1
            )
        ) {
            return 0
        }
        // 直播不支持进度条
        if (isM3u8) {
            return 0
        }
        val duration = try {
            mediaPlayer?.duration ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            0
        }

        val _userSetDuration = userSetDuration

        return if (_userSetDuration > 0) {
            kotlin.math.min(_userSetDuration, duration)
        } else {
            duration
        }
    }

    override fun getPageId(): Int = pageId
    /**
     * Both read the player directly rather than the cached fields. After release they return 1 and
     * false.
     */
    override fun getPlaybackSpeed(): Float = mediaPlayer?.speed ?: 1f
    override fun getPlayerId(): String = playerId
    override fun getState(): Int {
        // Logs on every call, which includes each position tick through getDuration callers.
        FLog.d(TAG, "getState state=$state")
        return state
    }

    override fun getTag(): String {
        return mediaPlayer?.tag ?: "No player"
    }

    override fun getVideoHeight(): Int {
        if (state == -1)
            return 0
        return try {
            mediaPlayer?.videoHeight ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "getVideoHeight:${t.message}")
            0
        }
    }

    override fun getVideoWidth(): Int {
        if (state == -1)
            return 0
        return try {
            mediaPlayer?.videoWidth ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "getVideoWidth:${t.message}")
            0
        }
    }

    /**
     * For example, pageId 3 and playerId "a" give 3 * 31 + 97 = 190.
     */
    override fun hashCode(): Int {
        return pageId * 31 + playerId.hashCode()
    }

    override fun isInBackgroundPlayback(): Boolean {
        return isInBackgroundPlayback
    }

    override fun isLooping(): Boolean {
        return mediaPlayer?.isLooping ?: false
    }

    /**
     * Returns the cached flag, which is set even when setVolume ignored the call in the error
     * state.
     */
    override fun isMuted(): Boolean {
        return isMuted
    }

    override fun isPaused(): Boolean = state == 5

    /**
     * Trusts the player only outside the error, stopped, completed and ended states.
     */
    override fun isPlaying(): Boolean {
        return if (state == -1 || state == 6 || state == 8 || state == 7) {
            false
        } else {
            try {
                mediaPlayer?.isPlaying ?: false
            } catch (t: Throwable) {
                FLog.e(TAG, "isPlaying:${t.message}")
                t.printStackTrace()
                false
            }
        }
    }

    /**
     * When the view pauses during background playback, shows the notification with whatever cover
     * bitmap has loaded so far, which may be null.
     */
    override fun onVideoViewPause() {
        if (isInBackgroundPlayback()) {
            apm.showNotify(this, title, coverBitmap)
        }
    }

    /**
     * When the view resumes during background playback, resumes playback if paused and hides the
     * notification.
     */
    override fun onVideoViewResume() {
        if (isInBackgroundPlayback()) {
            if (isPaused()) {
                start()
            }
            apm.hideNotify(this)
        }
    }

    /**
     * Pauses only in states 4, 5, 7 and 8. Pausing an already paused player calls pause again, but
     * setState(5) then fires nothing.
     */
    override fun pause() {
        mediaPlayer?.also {
            if (state !in listOf(
                    0,
                    1,
                    2,
                    3,
                    6,
                    -1
                )
            ) {
                it.pause()
                setState(5)
            }
        }
    }

    /**
     * Synchronous preparation, allowed only from 1 or 6. Unlike prepareAsync, the state jumps
     * straight to 3 without passing 2.
     */
    override fun prepare() {
        if (state == 2) {
            return
        }
        mediaPlayer?.also {
            if (state in listOf(
                    1,
                    6
                )
            ) {
                it.prepare()
                setState(3)
            }
        }
    }

    override fun prepareAsync() {
        prepareAsyncWithCallback(null)
    }

    /**
     * After a stop, setDataSource moves the state to 1, so the prepare below can run. A call made
     * while already preparing only replaces the one-shot callback.
     */
    override fun prepareAsyncWithCallback(callback: PreparedCallback?) {
        if (state == -1) {
            return
        }
        // stop 后再次 prepareAsync 代表重新播放同一个视频
        if (hasStopped) {
            setDataSource(source)
            hasStopped = false
        }
        if (state == 2) {
            onPrepared = callback
            return
        }
        // A callback passed in any state other than 1, 2 or 6 is dropped and never invoked.
        mediaPlayer?.also {
            if (state in listOf(
                    1,
                    6
                )
            ) {
                onPrepared = callback
                it.prepareAsync()
                setState(2)
            }
        }
    }
    /**
     * mediaPlayer is nulled before the lists are killed. Each kill calls back into release, and
     * that nested call then finds the player null and returns immediately.
     */
    override fun release() {
        if (mediaPlayer != null) {
            internalRelease()
            setState(8)
            title = null
            coverUrl = null
            userSetDuration = -1
            coverBitmap = null
            source = null
            mediaPlayer = null
            mediaListeners.clear()
            stateCallback.kill()
            positionCallback.kill()
            backgroundPlaybackListener.kill()
            if (isInBackgroundPlayback) {
                apm.hideNotify(this)
                apm.removeIPlayer(this)
            }
        }
    }

    /**
     * Returns to idle. setState(0) stops the ticker and abandons audio focus.
     */
    override fun reset() {
        mediaPlayer?.reset()
        setState(0)
    }

    /** 清理资源并重新进入准备状态并播放 */
    fun restart() {
        // Drives the state machine to playback by recursion. From 0 it sets the data source,
        // reaches 1, and prepares with a callback that calls restart again in state 3, which
        // starts playback. Stopped (6) first resets to 0. Other states do nothing.
        val src = source ?: return
        when (state) {
            0 -> {
                setDataSource(src)
                restart()
            }
            1 -> {
                prepareAsyncWithCallback(object : PreparedCallback.PreparedCallbackAdapter() {
                    override fun onPrepared() {
                        restart()
                    }
                })
            }
            3 -> {
                start()
            }
            6 -> {
                reset()
                restart()
            }
        }
    }

    /**
     * Ignored before preparation finishes, after stop and on error. Otherwise it pushes a position
     * update at once instead of waiting for the next tick.
     */
    override fun seekTo(msec: Int) {
        if (state in listOf(
                0,
                1,
                2,
                6,
                -1
            )
        ) {
            return
        }
        mediaPlayer?.seekTo(msec.toLong())
        positionCallback.execute("positionCallback") {
            it.onPositionChange(this, this.currentPosition, this.duration)
        }
    }

    /**
     * Loads the media only in idle. In any other state it just re-attaches the listeners and
     * forces state 1, which is how stop-then-start reuses the loaded media.
     */
    override fun setDataSource(source: String?) {
        mediaPlayer?.apply {
            if (state == 0) {
                setDataSource(
                    apm.context,
                    source
                )
                this@MediaPlayerProxy.source = source
            }
            setPlayerListener(mediaListeners)
        }
        setState(1)
    }

    override fun setLooping(looping: Boolean) {
        if (state == -1) return
        this.isLooping = looping
        mediaPlayer?.setLooping(looping)
    }

    /**
     * Maps mute to volume 0 or 1 on both channels. This overwrites any volume set earlier through
     * setVolume.
     */
    override fun setMuted(mute: Boolean) {
        val volume = if (mute) 0f else 1f
        setVolume(volume, volume)
        this.isMuted = mute
    }

    override fun setOnBackgroundPlaybackListener(listener: BackgroundPlaybackListener?) {
        backgroundPlaybackListener.register(listener)
    }

    /**
     * After release these lists are null, so later registrations are silently dropped.
     */
    override fun setOnBufferingUpdateListener(listener: BufferingUpdateListener?) {
        mediaListeners.outerOnBufferingUpdateListener?.register(listener)
    }

    override fun setOnCompletionListener(listener: CompletionListener?) {
        mediaListeners.outerOnCompletionListener?.register(listener)
    }

    override fun setOnErrorListener(listener: ErrorListener?) {
        mediaListeners.outerOnErrorListener?.register(listener)
    }

    override fun setOnInfoListener(listener: InfoListener?) {
        mediaListeners.outerOnInfoListener?.register(listener)
    }

    override fun setOnPositionChangeCallback(callback: PositionChangeCallback?) {
        positionCallback.register(callback)
    }

    override fun setOnPreparedListener(listener: PreparedListener?) {
        mediaListeners.outerOnPreparedListener?.register(listener)
    }

    override fun setOnSeekCompleteListener(listener: SeekCompleteListener?) {
        mediaListeners.outerOnSeekCompleteListener?.register(listener)
    }

    override fun setOnStateChangeCallback(callback: StateChangeCallback?) {
        stateCallback.register(callback)
    }

    /**
     * The cover loads asynchronously and lands in coverBitmap when done. A failed load leaves the
     * previous bitmap in place.
     */
    override fun setPlaybackInfo(title: String?, coverUrl: String?, duration: Int) {
        this.title = title
        this.coverUrl = coverUrl
        this.userSetDuration = duration
        if (coverUrl.isNotEmpty()) {
            ImageLoader.get(apm.context)
                .load(this.coverUrl, object : BitmapCallback {
                    override fun onLoadFailure() {
                        FLog.e(TAG, "load cover failed")
                    }

                    override fun onLoadSuccess(r: Bitmap) {
                        coverBitmap = r
                    }
                })
        }
    }

    /**
     * The speed is always stored, but it reaches the player only while playing. A speed set while
     * paused is applied by setState(4) on the next start.
     */
    override fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed
        if (state == 4 && (mediaPlayer == null || mediaPlayer?.speed != speed)
        ) {
            mediaPlayer?.setSpeed(speed)
        }
    }

    /**
     * Ignored during background playback. stopBackgroundPlayback attaches its own surface when
     * leaving that mode.
     */
    override fun setSurface(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            mediaPlayer?.setSurface(surface)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        if (state == -1) return
        mediaPlayer?.setVolume(leftVolume, rightVolume)
    }

    /**
     * Only the first non-null env is kept. Later calls are ignored.
     */
    override fun setup(playerEnv: PlayerEnv?) {
        if (!isSetup() && playerEnv != null) {
            this.playerEnv = playerEnv
        }
    }

    override fun start() {
        // stop 后再次 start 代表重新播放同一个视频
        if (hasStopped) {
            setDataSource(source)
            hasStopped = false
            return
        }
        mediaPlayer?.apply {
            // 流播放结束，重新从头播放
            if (state == 7) {
                seekTo(0)
            }
            if (state !in listOf(
                    0,
                    1,
                    2,
                    6,
                    -1
                )
            ) {
                start()
                setState(4)
            }
        }
    }

    override fun startBackgroundPlayback() {
        if (isInBackgroundPlayback) {
            return
        }
        // Inside apply, setSurface is the player's, so the surface is detached directly before the
        // flag turns on. The proxy's setSurface would be ignored once the flag is set.
        mediaPlayer?.apply {
            setSurface(null)
            isInBackgroundPlayback =
                true
            backgroundPlaybackListener.execute("backgroundPlaybackListener") { it.onBackgroundPlaybackChange(this@MediaPlayerProxy, isInBackgroundPlayback) }
        }
    }

    /**
     * Calls the player's stop only after preparation has finished, but always marks the proxy
     * stopped. This lets start or prepareAsync reload the media later.
     */
    override fun stop() {
        mediaPlayer?.apply {
            if (state !in listOf(
                    0,
                    1,
                    2,
                    -1
                )
            ) {
                stop()
            }
        }
        setState(6)
        hasStopped = true
    }

    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            return
        }
        mediaPlayer?.apply {
            // Seeks through the proxy's guarded seekTo, which also pushes a position update, then
            // clears the flag and attaches the new surface on the player.
            this@MediaPlayerProxy.seekTo(this@MediaPlayerProxy.getCurrentPosition())
            isInBackgroundPlayback = false
            setSurface(surface)
            backgroundPlaybackListener.execute("backgroundPlaybackListener") { it.onBackgroundPlaybackChange(this@MediaPlayerProxy, isInBackgroundPlayback) }
        }
    }

    class PlayerListenerImpl(private val mediaPlayerProxy: MediaPlayerProxy) :
        AbsFinMediaPlayer.PlayerListener {
        /**
         * Last reported buffer percentage. Repeats are suppressed, so 40, 40, 45 dispatches only
         * 40 and 45.
         */
        private var bufferedPercent = 0
        var outerOnPreparedListener: MyRemoteCallbackList<PreparedListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)
        var outerOnInfoListener: MyRemoteCallbackList<InfoListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)
        var outerOnBufferingUpdateListener: MyRemoteCallbackList<BufferingUpdateListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)
        var outerOnSeekCompleteListener: MyRemoteCallbackList<SeekCompleteListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)
        var outerOnCompletionListener: MyRemoteCallbackList<CompletionListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)
        var outerOnErrorListener: MyRemoteCallbackList<ErrorListener>? =
            MyRemoteCallbackList(mediaPlayerProxy)

        /**
         * Kills and nulls each list. Every `?.` call on a list then becomes a no-op after release.
         */
        fun clear() {
            outerOnPreparedListener?.kill()
            outerOnPreparedListener = null
            outerOnInfoListener?.kill()
            outerOnInfoListener = null
            outerOnBufferingUpdateListener?.kill()
            outerOnBufferingUpdateListener = null
            outerOnSeekCompleteListener?.kill()
            outerOnSeekCompleteListener = null
            outerOnCompletionListener?.kill()
            outerOnCompletionListener = null
            outerOnErrorListener?.kill()
            outerOnErrorListener = null
        }


        /**
         * The state moves to 3 first, so the one-shot callback, such as restart's, sees the
         * prepared state. The callback field is cleared after the call, so it fires once.
         */
        override fun onPrepared(mp: AbsFinMediaPlayer) {
            mediaPlayerProxy.setState(3)
            mediaPlayerProxy.onPrepared?.onPrepared()
            mediaPlayerProxy.onPrepared = null
            outerOnPreparedListener?.execute("outerOnPreparedListener") { it.onPrepared(mediaPlayerProxy) }
        }

        override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            outerOnInfoListener?.execute("outerOnInfoListener") {
                it.onInfo(mediaPlayerProxy, what, extra)
            }
            // Always reports the info event as handled to the player.
            return true
        }

        override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {
            if (bufferedPercent == percent) {
                return
            }
            bufferedPercent = percent
            outerOnBufferingUpdateListener?.execute("outerOnBufferingUpdateListener") {
                it.onBufferingUpdate(mediaPlayerProxy, percent)
            }
        }

        override fun onSeekComplete(mp: AbsFinMediaPlayer) {
            outerOnSeekCompleteListener?.execute("outerOnSeekCompleteListener") {
                it.onSeekComplete(mediaPlayerProxy)
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }

        /**
         * setState(7) runs the whole 7, 8, 0 chain before the completion listeners run. They
         * therefore observe state 0.
         */
        override fun onCompletion(mp: AbsFinMediaPlayer) {
            mediaPlayerProxy.setState(7)
            outerOnCompletionListener?.execute("outerOnCompletionListener") {
                it.onCompletion(mediaPlayerProxy)
            }
        }

        override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, desc: String?): Boolean {
            val oldState = mediaPlayerProxy.state
            FLog.e(
                TAG,
                "onError $what, $extra, $desc state:$oldState"
            )
            // Errors arriving after release, during an existing error, or right after preparation
            // are not handled and return false. Otherwise the state moves to -1, which stops the
            // ticker, before listeners are told.
            if (oldState in arrayOf(
                    8,
                    -1,
                    3
                )
            ) {
                return false
            }
            mediaPlayerProxy.setState(-1)
            outerOnErrorListener?.execute("outerOnErrorListener") {
                it.onError(mediaPlayerProxy, what, extra)
            }

            return true
        }
    }

    /**
     * A RemoteCallbackList that ties its lifetime to one player through a weak reference. If the
     * player is collected or the list is killed, broadcasts stop.
     */
    class MyRemoteCallbackList<E : IInterface>(player: IPlayer) : RemoteCallbackList<E>() {
        /**
         * Any registered callback's process dying releases the whole player, not just that
         * callback.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            die()
        }

        private var playerRef: WeakReference<IPlayer?>? = WeakReference(player)

        /**
         * Releases the player, then drops the reference, so isKilled reports true from then on.
         */
        private fun die() {
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        /**
         * Serializes broadcasts, because beginBroadcast and finishBroadcast must be paired and
         * must not overlap across threads.
         */
        private val lock = ReentrantLock()

        fun isKilled(): Boolean = playerRef?.get() == null

        /**
         * Calls item for each registered callback. An exception from one callback is logged and
         * does not skip the rest. The from label is not used.
         */
        fun execute(from: String, item: (E) -> Unit) {
            if (isKilled()) {
                return
            }
            try {
                lock.withLock {
                    val count = beginBroadcast()
                    for (i in 0 until count) {
                        try {
                            item(getBroadcastItem(i))
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                    finishBroadcast()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        /**
         * Kills the underlying list and then releases the player. Guarded so that a second kill,
         * including one triggered from release, does nothing.
         */
        override fun kill() {
            if (isKilled()) return
            super.kill()
            die()
        }
    }
}
