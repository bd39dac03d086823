package com.syvonix.lib.applet.j.m.i.embedded

/**
 * The player client and the controller client of one video-player-id. Whichever comes second finds
 * the first here; a player waiting for its controller is told when the controller arrives.
 */
class VideoEmbeddedClients {

    interface OnVideoControllerAvailableListener {
        fun onVideoControllerEmbeddedClientAvailable(videoControllerEmbeddedClient: VideoControllerEmbeddedClient)
    }

    var playerClient: VideoPlayerEmbeddedClient? = null

    var controllerClient: VideoControllerEmbeddedClient? = null
        set(value) {
            field = value
            if (value != null) {
                listener?.onVideoControllerEmbeddedClientAvailable(value)
            }
        }

    private var listener: OnVideoControllerAvailableListener? = null

    fun setOnVideoControllerAvailableListener(listener: OnVideoControllerAvailableListener?) {
        this.listener = listener
    }
}
