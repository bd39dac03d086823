/*
 * Implements ILivePusher.Callback with every method left empty, so background-music, network,
 * error, state and volume events from a live pusher are accepted and discarded.
 */
package com.syvonix.lib.applet.media.video.live

import com.syvonix.lib.applet.interfaces.ILivePusher

class LivePusherCallback : ILivePusher.Callback {
    override fun onBgmComplete() {

    }

    override fun onBgmStart() {

    }

    override fun onBgmProgress(params: Map<String, Any>) {

    }

    override fun onNetStatus(params: Map<String, Any>) {
    }

    override fun onError(params: Map<String, Any>) {

    }

    override fun onStateChange(params: Map<String, Any>) {
    }

    override fun onAudioVolumeNotify(params: Map<String, Any>) {

    }

}
