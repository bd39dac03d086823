// Stand-in for the DLNA cast library (a UPnP control point, not served): searching finds no
// receiver, so a cast or seek fails.
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

/** Holds the process's DLNA cast handler. */
object DLNACastHandlerHelper {

    private val handler = DLNACastHandler()

    @JvmStatic
    fun getDLNACastHandler(): DLNACastHandler = handler
}

/**
 * DLNA casting. Stand-in for the UPnP control point (a device service this build has no engine
 * for): searching finds no receiver, so nothing is ever added and a cast or seek fails.
 */
class DLNACastHandler internal constructor() {

    private var deviceListener: OnCastMediaDeviceRegistryListener? = null
    private var castListener: DLNACastEventListener? = null
    private var seekToListener: DLNASeekToEventListener? = null

    fun init(context: Context) {
    }

    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        deviceListener = listener
    }

    fun registerActionCallbacks(
        dlnaCastEventListener: DLNACastEventListener? = null,
        dlnaPauseEventListener: DLNAPauseEventListener? = null,
        dlnaPlayEventListener: DLNAPlayEventListener? = null,
        dlnaSeekToEventListener: DLNASeekToEventListener? = null,
        dlnaStopEventListener: DLNAStopEventListener? = null
    ) {
        castListener = dlnaCastEventListener
        seekToListener = dlnaSeekToEventListener
    }

    fun bindCastService(context: Context) {
    }

    fun unbindCastService(context: Context) {
    }

    /** Finds no receiver: the device listener is never called. */
    fun searchDevice() {
    }

    fun cast(device: CastMediaDevice, video: CastVideo) {
        castListener?.onFailed("device ${device.name} is not reachable")
    }

    fun seekTo(position: Long) {
        seekToListener?.onFailed("no device connected")
    }

    fun release() {
        deviceListener = null
        castListener = null
        seekToListener = null
    }
}
