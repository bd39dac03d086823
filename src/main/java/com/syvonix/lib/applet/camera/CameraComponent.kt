package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.Size2

/** The view a camera previews into: its surface and its size. */
interface CameraComponent {
    val surface: Surface
    val size: Size2
}
