package com.syvonix.lib.applet.camera.util

object CameraHelper {
    /** The ids of the back and the front camera. */
    data class CameraIdPair<T>(val back: T, val front: T)
}
