package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** The outcome of one cast action. */
interface DLNAEventListener<T> {
    fun onSuccess(result: T)
    fun onFailed(message: String)
}

interface DLNACastEventListener : DLNAEventListener<String>

interface DLNAPauseEventListener : DLNAEventListener<Void?>

interface DLNAPlayEventListener : DLNAEventListener<Void?>

interface DLNAStopEventListener : DLNAEventListener<Void?>

interface DLNASeekToEventListener : DLNAEventListener<Long?>

/** Cast receivers found, lost or changed while searching. */
interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)
    fun onDeviceRemoved(device: CastMediaDevice)
    fun onDeviceUpdated(device: CastMediaDevice)
}
