package com.syvonix.lib.applet.client

/** Which setting wins when both the SDK config and the applet's own files give one. */
enum class FinAppConfigPriority {
    GLOBAL,
    APPLET_FILE
}
