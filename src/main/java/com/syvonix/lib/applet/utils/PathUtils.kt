package com.syvonix.lib.applet.utils

object PathUtils {

    /**
     * An absolute path or a url with a scheme ("file://", "data:"...), which needs no resolving
     * against the applet's sources; a "finfile://" path is resolved to the applet's files.
     */
    fun isDirectPath(path: String?): Boolean = path != null && !path.startsWith("finfile://") &&
        (path.startsWith("/") || path.contains("://") || path.startsWith("data:"))
}
