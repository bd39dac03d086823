package com.syvonix.lib.applet.model

/** A game applet's game.json. */
data class GameConfig(val deviceOrientation: String? = null, val showStatusBar: Boolean? = null)
