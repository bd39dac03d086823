package com.syvonix.lib.applet.sdk.component

/** Host callback of an applet shown as a component view. */
interface ComponentCallback {

    fun onError(code: Int, message: String?)

    fun onContentSizeChanged(width: Int, height: Int)
}
