package com.syvonix.lib.applet.main.callback

import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.pageview.PageCore

/**
 * Where the launch states report how a launch ends.
 */
interface FinAppletEventCallback {

    /** The launch of startType ("cold_start", "hot_start") ended, with an error text or "". */
    fun onLaunchFinished(startType: String, error: String, pageId: Int?)

    /** A page of the launch failed with the error text. */
    fun onLaunchError(pageCore: PageCore?, error: String)

    /** The launch failed; showDialog shows the error in a dialog instead of the loading page. */
    fun onError(error: Error, showDialog: Boolean)
}
