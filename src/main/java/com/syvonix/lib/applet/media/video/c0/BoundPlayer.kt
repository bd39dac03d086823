package com.syvonix.lib.applet.media.video.c0

/** The bound player under the name the service manager imports. */
typealias BoundPlayer = com.syvonix.lib.applet.media.video.player.BoundPlayer
