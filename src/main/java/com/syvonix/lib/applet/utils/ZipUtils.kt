package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Extracts the zip at src into dst, with password for encrypted entries (ignored for plain
     * ones). An entry named in decryptMap is written under the name it maps to; entries named in
     * skipEntries are left out.
     */
    fun unzip(
        src: String,
        dst: String,
        password: String?,
        decryptMap: Map<String, String>?,
        skipEntries: List<String>?
    ): Boolean = extract(src, dst, password, decryptMap, skipEntries) == null

    /**
     * Same as the form above, reporting the result to callback before returning.
     */
    fun unzip(
        src: String,
        dst: String,
        password: String?,
        decryptMap: Map<String, String>?,
        skipEntries: List<String>?,
        callback: UnzipCallback
    ) {
        val error = extract(src, dst, password, decryptMap, skipEntries)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /**
     * Decompresses an ftpkg.z archive into dst, reporting to callback before returning.
     */
    fun unzipFtpkg(src: String, dst: String, callback: UnzipCallback) {
        val error = decompressFtpkg(src, dst)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    private fun extract(
        src: String,
        dst: String,
        password: String?,
        renames: Map<String, String>?,
        skipEntries: List<String>?
    ): String? {
        return try {
            val zipFile = if (password.isNullOrEmpty()) ZipFile(src) else ZipFile(src, password.toCharArray())
            zipFile.use {
                if (renames.isNullOrEmpty() && skipEntries.isNullOrEmpty()) {
                    it.extractAll(dst)
                } else {
                    it.fileHeaders.filter { header -> skipEntries?.contains(header.fileName) != true }
                        .forEach { header -> it.extractFile(header, dst, renames?.get(header.fileName)) }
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
