package com.syvonix.lib.applet.game.pack

import com.syvonix.lib.applet.modules.log.FLog

object GamePackageHelper {

    private const val TAG = "GamePackageHelper"

    /**
     * Called when a game's entry package is found already unzipped, so it loads without a download.
     */
    fun onEntryPackageReady() {
        FLog.d(TAG, "entry package ready")
    }
}
