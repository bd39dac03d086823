package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service that holds the players, so background playback outlives the page. */
open class PlayerService : Service() {

    private val binder by lazy { PlayerBinder(this) }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** The players run in the applet's own process, in this service. */
        @JvmStatic
        fun getCurrentProcessService(activity: Activity): Class<out Service> = PlayerService::class.java
    }
}
