package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils2 {

    /**
     * Deletes a file, or a directory with everything in it. A missing path is ignored.
     */
    fun delete(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        return File(path).deleteRecursively()
    }

    fun prepareDirectory(path: String): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    /**
     * Copies the whole stream into the file at path, creating its parent directories, and closes
     * the stream. Returns false on any failure.
     */
    fun copyStreamToFile(input: InputStream?, path: String): Boolean {
        input ?: return false
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The suffix with its dot, e.g. ".mp4" for "/a/b.mp4", or "" when the name has none.
     */
    fun getFileSuffix(path: String): String {
        val name = path.substringAfterLast('/')
        val index = name.lastIndexOf('.')
        return if (index < 0) "" else name.substring(index)
    }

    fun getFileSize(path: String): Long = File(path).length()

    fun isGif(path: String): Boolean {
        val header = ByteArray(6)
        val read = try {
            File(path).inputStream().use { it.read(header) }
        } catch (e: Exception) {
            -1
        }
        return read == 6 && String(header, Charsets.US_ASCII).startsWith("GIF8")
    }

    fun getByte(file: File): ByteArray = file.readBytes()

    fun readContent(file: File): String = file.readText(Charsets.UTF_8)

    fun toFileUri(file: File?): String = Uri.fromFile(file).toString()

    /**
     * The absolute directory of a path or "file://" url, without a trailing separator.
     */
    fun getAbsoluteDir(path: String): String =
        File(path.removePrefix("file://")).absolutePath

    fun saveBitmap(file: File, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): Boolean {
        bitmap ?: return false
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getMimeType(path: String): String? {
        val ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(path)).toString())
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
    }

    fun getMimeType(context: Context, uri: Uri): String? {
        if (uri.scheme == "content") {
            return context.contentResolver.getType(uri)
        }
        return getMimeType(uri.path.orEmpty())
    }

    fun getExtensionFromUri(context: Context, uri: Uri): String? =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(context, uri))

    /**
     * A file uri gives its path. A content uri gives its data column when the provider has one,
     * otherwise a copy of the content in the cache dir, named after the display name.
     */
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val data = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                    if (!data.isNullOrEmpty() && File(data).canRead()) {
                        return data
                    }
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                    val safeName = (name ?: uri.lastPathSegment ?: "content").substringAfterLast('/')
                        .takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "content"
                    val file = File(context.cacheDir, safeName)
                    if (copyStreamToFile(context.contentResolver.openInputStream(uri), file.absolutePath)) {
                        return file.absolutePath
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getUriForFile(context: Context, file: File): Uri = Uri.fromFile(file)

    /**
     * Copies the file into dir as name: through MediaStore on Android 10 and later,
     * as a plain file copy before that. Returns the new item's uri, or null on failure.
     */
    fun saveToPublicDirectory(context: Context, file: File, dir: File, name: String, mimeType: String): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val relativePath = dir.absoluteFile.relativeTo(Environment.getExternalStorageDirectory()).path
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }
                val resolver = context.contentResolver
                val collection = if (relativePath.substringBefore('/') == Environment.DIRECTORY_DOWNLOADS) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Files.getContentUri("external")
                }
                val uri = resolver.insert(collection, values) ?: return null
                resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                uri
            } else {
                Uri.fromFile(file.copyTo(File(dir, name), true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes the files, each under its own name, into a new zip at zipFile.
     */
    fun zipFiles(zipFile: File, files: Array<File>): Boolean {
        return try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
                files.filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
