package com.syvonix.lib.applet.utils

object PathUtils {

    /**
     * An absolute path or a url with a scheme ("file://", "finfile://", "data:"...), which needs no
     * resolving against the applet's sources.
     */
    fun isDirectPath(path: String?): Boolean =
        path != null && (path.startsWith("/") || path.contains("://") || path.startsWith("data:"))
}
