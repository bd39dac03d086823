/*
 * Manages the players of one appId. It hands players out by page id and player id, and shows a
 * foreground media notification for one player at a time with a play/pause button. The button
 * sends a broadcast. A receiver, registered only while a notification is shown, turns that
 * broadcast into pause, start or restart on the showing player. An age counter is raised by
 * ageIncrease and lowered by ageDecrease; at 15 it releases every player and drops this manager
 * from the binder. Removing the last player also drops it. The notification id is the appId hash,
 * so each app keeps a single notification that later calls replace.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat

import java.util.LinkedList

class AppPlayerManager(private val binder: PlayerBinder, private val appId: String) {

    private val service: PlayerService = binder.service

    /**
     * Players are matched by pageId and playerId together in getIPlayer.
     */
    private val players = LinkedList<IPlayer>()
    /**
     * The player whose notification is shown and which receives remote commands; null when no
     * notification is shown.
     */
    private var showingPlayer: MediaPlayerProxy? = null
    @Volatile
    private var age = 0

    private val notificationChannelId = "Media"
    private val notificationChannelName = "Media"

    /**
     * Both intents share one action and differ only in the KEY_CODE extra. PendingIntent matching
     * ignores extras, so the different request codes 100 and 101 keep the pause and play
     * PendingIntents apart.
     */
    private val pauseIt = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, CODE_PAUSE)
    private val playIt = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, CODE_PLAY)
    private val pendingPauseIt = PendingIntent.getBroadcast(service, 100, pauseIt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val pendingPlayIt = PendingIntent.getBroadcast(service, 101, playIt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * One RemoteViews is reused for every notification; its title, cover and button are
     * overwritten on each show and update.
     */
    private val remoteControlView: RemoteViews = RemoteViews(service.packageName, R.layout.fin_applet_video_notification)

    private val actionPause =
        Notification.Action(R.drawable.fin_ic_pause, "Pause", pendingPauseIt)
    private val actionPlay =
        Notification.Action(R.drawable.fin_ic_play, "Play", pendingPlayIt)

    private var notifyBuilder: Notification.Builder? = null

    private val remoteReceiver = object : BroadcastReceiver() {

        // The flag stops a second registration and stops unregistering a receiver that is not
        // registered, which Android rejects with an exception.
        private var subscribed = false

        fun subscribeRemoteControl() {
            if (subscribed) {
                return
            }
            // Registered with the app's broadcast permission, so only senders holding it reach
            // this receiver.
            service.registerReceiverCompat(
                this,
                IntentFilter(ACTION_REMOTE_CONTROL),
                service.broadcastPermission(),
                null
            )
            subscribed = true
        }

        fun unsubscribeRemoteControl() {
            if (!subscribed) {
                return
            }
            service.unregisterReceiver(this)
            subscribed = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return

            // Broadcasts that arrive after hideNotify are ignored, because showingPlayer is then
            // null.
            val showingPlayer = showingPlayer ?: return
            intent ?: return

            val action = intent.action ?: return
            if (ACTION_REMOTE_CONTROL != action) {
                return
            }
            Log.v(TAG, "onReceive CODE=" + intent.getIntExtra(KEY_CODE, 0))
            // A missing code reads as 0 and matches neither branch, so it is ignored.
            when (intent.getIntExtra(KEY_CODE, 0)) {
                CODE_PAUSE -> showingPlayer.pause()
                CODE_PLAY -> {
                    // State 6: playback finished, so start over
                    if (showingPlayer.state == 6) {
                        showingPlayer.restart()
                    } else {
                        showingPlayer.start()
                    }
                }
            }
        }
    }

    private fun updateRemoteControlView(player: MediaPlayerProxy) {
        // Only the states listed below change the button; any other state leaves the previous icon
        // and intent in place.
        when (player.state) {
            // Playing: offer pause
            4 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPauseIt)
            }
            // These states show play, which sends CODE_PLAY; for state 6 the receiver calls
            // restart instead of start.
            3, 5, 6, 7 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
            else -> {
            }
        }
    }

    val context: Context
        get() = service

    fun ageDecrease() {
        // Not clamped, so repeated calls can take age below zero and delay the release further.
        --age
    }

    fun ageIncrease() {
        ++age
        // Example: starting from 0 with no ageDecrease, the 15th ageIncrease releases everything;
        // each ageDecrease in between pushes that back by one call.
        if (age >= 15) {
            players.apply {
                // Iterate over a snapshot of the players
                ArrayList(this).forEach {
                    it.release()
                }
                clear()
            }
            // This only drops the binder's entry; a later getPlayer for the same appId creates a
            // fresh manager with age 0.
            binder.releaseAppPlayerManager(appId)
        }
    }

    /**
     * The same pageId and playerId return the same player while this manager lives; otherwise a
     * new MediaPlayerProxy is created and kept.
     */
    fun getIPlayer(pageId: Int, playerId: String) =
        players.find { iPlayer -> iPlayer.pageId == pageId && iPlayer.playerId == playerId } ?: MediaPlayerProxy(
            pageId,
            playerId,
            this
        ).apply { players.add(this) }

    fun hideNotify(player: MediaPlayerProxy) {
        // Only the showing player can hide the notification; calls from other players are ignored.
        if (player != showingPlayer) {
            return
        }
        // Passing true removes the notification along with leaving the foreground state.
        service.stopForeground(true)
        remoteReceiver.unsubscribeRemoteControl()
        notifyBuilder = null
        showingPlayer = null
    }

    fun isPlayerShowing(iPlayer: IPlayer) = showingPlayer != null && showingPlayer == iPlayer

    fun removeIPlayer(player: IPlayer) {
        players.remove(player)
        // The manager is also dropped when the list is already empty and the player was not in it.
        if (players.isEmpty()) {
            binder.releaseAppPlayerManager(appId)
        }
    }

    fun showNotify(player: MediaPlayerProxy, title: String?, cover: Bitmap?) {
        // Any earlier showing player is replaced without hideNotify; the shared notification id
        // makes the new notification replace the old one.
        showingPlayer = player
        val icon = service.packageManager.getApplicationInfo(service.packageName, 0).icon
        val t = title ?: "No title"
        // Without a cover, the app icon is decoded and used as the cover image.
        val c = cover ?: BitmapFactory.decodeResource(service.resources, icon)
        val notifyBuilder: Notification.Builder

        // Notification channels exist from Android O on; creating the same channel id on every
        // call is allowed and keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.enableVibration(false)
            val manager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            notifyBuilder = Notification.Builder(service, notificationChannelId)
        } else {
            notifyBuilder = Notification.Builder(service)
        }

        notifyBuilder.setSmallIcon(icon)
        remoteControlView.setTextViewText(R.id.fin_applet_video_title, t)
        remoteControlView.setImageViewBitmap(R.id.fin_applet_video_cover, c)
        updateRemoteControlView(player)
        notifyBuilder.setStyle(Notification.DecoratedCustomViewStyle())
        notifyBuilder.setCustomContentView(remoteControlView)
        this.notifyBuilder = notifyBuilder
        val notification = notifyBuilder.build()

        service.startForeground(appId.hashCode(), notification)
        // The receiver is subscribed only after the notification is up, so the remote buttons have
        // a player to act on.
        remoteReceiver.subscribeRemoteControl()
    }

    fun updateNotify(player: MediaPlayerProxy) {
        if (player == showingPlayer) {
            // The builder is null before showNotify and after hideNotify, so updates do nothing
            // then.
            notifyBuilder?.let {
                updateRemoteControlView(player)
                it.setCustomContentView(remoteControlView)
                it.setStyle(Notification.DecoratedCustomViewStyle())
                val notification = it.build()

                // Calling startForeground again with the same id reposts the notification with the
                // refreshed button.
                service.startForeground(appId.hashCode(), notification)
            }
        }
    }

    companion object {
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val KEY_CODE = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
        private const val TAG = "AppPlayerManager"
    }
}
