package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.main.host.Host

/**
 * Host hook taking over the capsule's more button.
 */
interface CapsuleHandler {

    fun onMoreButtonClick(activity: Activity, appId: String, handler: MoreButtonClickHandler)

    /**
     * Handed to the host so it can still reach the applet whose more button was clicked.
     */
    class MoreButtonClickHandler(val host: Host)
}
