package com.syvonix.lib.applet.modules.ext

import java.io.File

internal object FileUtils {
    fun createDirIfNotExists(dir: File): Boolean = dir.exists() || dir.mkdirs()

    /**
     * Every file under dir, in all sub-directories, that the filter accepts.
     */
    fun listAllFiles(dir: File, filter: (File?) -> Boolean): List<File> {
        return dir.walkTopDown().filter { it.isFile && filter(it) }.toList()
    }

    fun deleteFiles(files: List<File>?) {
        files?.forEach { it.delete() }
    }

    /** The file's extension with its dot (".png"), or "" without one. */
    fun getFileExtension(file: File): String = file.extension.let { if (it.isEmpty()) "" else ".$it" }
}
