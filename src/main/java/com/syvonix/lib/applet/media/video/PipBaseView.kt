package com.syvonix.lib.applet.media.video

import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/** The floating picture-in-picture window that [PlayerWindowView] places. */
open class PipBaseView(host: Host) : FrameLayout(host.activity)
