package com.syvonix.lib.applet.model

import android.view.SurfaceView

/** A WebRTC video surface and where the page puts it. */
class WebRTCVideo(val params: Params, val surfaceView: SurfaceView) {

    class Params(val position: Position?)

    class Position(val width: Float, val height: Float, val left: Float, val top: Float)
}
