package com.syvonix.lib.applet.model

/** One API call from an applet's script: the API name, its JSON params and the callback id. */
class Event @JvmOverloads constructor(
    val name: String?,
    val params: String?,
    val callbackId: String? = null
)
