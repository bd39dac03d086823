/*
 * Small file helpers: createOrExistsDir reports whether the path is or becomes a directory, and
 * getNowString formats the current time.
 */
package com.syvonix.mop.plugins.core.util.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FileUtils {

    @JvmStatic
    fun createOrExistsDir(path: String?): Boolean {
        val dir = File(path ?: return false)
        // Returns false for null, and false for an existing path that is a plain file.
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    @JvmStatic
    fun getNowString(format: SimpleDateFormat): String = format.format(Date())
}
