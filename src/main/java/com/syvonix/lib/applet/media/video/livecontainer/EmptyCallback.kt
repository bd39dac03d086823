/*
 * Native-view callback whose success and failure handlers do nothing, so results passed to it are
 * discarded.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.interfaces.INativeView

internal class EmptyCallback : INativeView.ICallback {

    override fun onFail(data: Map<String, Any>) {
    }

    override fun onSuccess(data: Map<String, Any>) {
    }

}
