package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Extracts the zip at src into dst, with password for encrypted entries (ignored for plain
     * ones). When entryNames is given, only those entries are extracted. decryptMap is not read:
     * no caller hands one in.
     */
    fun unzip(
        src: String,
        dst: String,
        password: String?,
        decryptMap: Map<String, String>?,
        entryNames: List<String>?
    ): Boolean = extract(src, dst, password, entryNames) == null

    /**
     * Same as the form above, reporting the result to callback before returning.
     */
    fun unzip(
        src: String,
        dst: String,
        password: String?,
        decryptMap: Map<String, String>?,
        entryNames: List<String>?,
        callback: UnzipCallback
    ) {
        val error = extract(src, dst, password, entryNames)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /**
     * Decompresses an ftpkg.z archive into dst, reporting to callback before returning.
     */
    fun unzipFtpkg(src: String, dst: String, callback: UnzipCallback) {
        val error = decompressFtpkg(src, dst)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    private fun extract(src: String, dst: String, password: String?, entryNames: List<String>?): String? {
        return try {
            val zipFile = if (password.isNullOrEmpty()) ZipFile(src) else ZipFile(src, password.toCharArray())
            zipFile.use {
                if (entryNames == null) {
                    it.extractAll(dst)
                } else {
                    entryNames.forEach { name -> it.extractFile(name, dst) }
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /**
     * An ftpkg.z is a zlib (deflate) stream wrapping a zip of the package's files. Returns null on
     * success, else the error message.
     */
    internal fun decompressFtpkg(src: String, dst: String): String? {
        return try {
            val root = File(dst)
            root.mkdirs()
            ZipInputStream(InflaterInputStream(File(src).inputStream().buffered())).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val target = File(root, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }
}
