package com.syvonix.lib.applet.sdk.component

/** Host callback of an applet shown as a component view. */
interface ComponentCallback {

    /** The applet's view, to be placed in the host's layout; the SDK starts the applet in it next. */
    fun onComponentCreated(holder: ComponentHolder)

    fun onError(code: Int, message: String?)

    fun onContentSizeChanged(width: Int, height: Int)
}
