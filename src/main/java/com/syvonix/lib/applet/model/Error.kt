package com.syvonix.lib.applet.model

import java.io.Serializable

/** A failure shown on the applet's error screen: code, optional title and message. */
class Error(val errCode: Int, val title: String?, val message: String?) : Serializable {

    companion object {
        /** Codes of a broken package on disk: 13000 (service file missing), 13004 / 13005
         * (unzip failed) and 12019 (package md5 mismatch). */
        private val CLEAR_DISK_CACHE_CODES = setOf(13000, 13004, 13005, 12019)

        @JvmStatic
        fun shouldClearDiskCacheWithErrorCode(error: Error?): Boolean =
            error != null && error.errCode in CLEAR_DISK_CACHE_CODES
    }
}
