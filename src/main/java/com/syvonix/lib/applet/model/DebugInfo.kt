package com.syvonix.lib.applet.model

/** The remote debugging session a "remoteDebug" applet joins. */
data class DebugInfo(val channelId: String?, val url: String?)
