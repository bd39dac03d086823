/*
 * Implements ILivePlayer.Callback with every method left empty, so picture-in-picture, volume,
 * state, fit, full-screen and network events from a live player are received and ignored.
 */
package com.syvonix.lib.applet.media.video.live

import com.syvonix.lib.applet.interfaces.ILivePlayer

class LivePlayerCallback : ILivePlayer.Callback {
    override fun onEnterPictureInPicture() {

    }

    override fun onLeavePictureInPicture() {

    }

    override fun onAudioVolumeNotify(params: Map<String, Any>) {

    }

    override fun onStateChange(params: Map<String, Any>) {

    }

    override fun onObjectFit(params: Map<String, Any>) {

    }

    override fun onFullScreenChange(params: Map<String, Any>) {

    }

    override fun onNetStatus(params: Map<String, Any>) {
    }

}
