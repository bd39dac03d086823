package com.syvonix.lib.applet.media.video.cast.bean

/** A video to cast: a web URL or a local file path, and its title. */
data class CastVideo(val path: String, val name: String)
