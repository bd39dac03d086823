package com.syvonix.lib.applet.modules.ext

internal object StringUtils {
    /**
     * Reads a text file packaged with the SDK's classes; a missing file gives an empty text.
     */
    fun loadResourceFileContent(fileName: String): String {
        return StringUtils::class.java.classLoader?.getResourceAsStream(fileName)
            ?.use { it.bufferedReader().readText() } ?: ""
    }
}
