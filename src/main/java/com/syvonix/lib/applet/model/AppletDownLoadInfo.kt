package com.syvonix.lib.applet.model

/** Result of downloading one applet ahead of its start. */
data class AppletDownLoadInfo(val appId: String, val isSuccess: Boolean, val errorMsg: String? = null)
