package com.syvonix.lib.applet.media.video.cast.bean

/** A cast receiver on the local network; deviceType is its UPnP type, such as "MediaRenderer". */
data class CastMediaDevice(val id: String, val name: String, val deviceType: String)
