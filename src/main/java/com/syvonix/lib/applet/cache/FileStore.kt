/*
 * Provides the base for the key-addressed stores. Each entity is serialized to JSON with Gson,
 * encrypted through the SDK core and written as a text file under the app's files directory.
 * Subclasses supply the path segment, the file name for each entity, an optional subdirectory and
 * the parser. The shared code reads, lists, deletes and clears files beneath that path, and its
 * public operations are synchronized on the store instance.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinClipSDKCoreUtil
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.io.IOException

abstract class FileStore<T>(private val context: Context) {

    val gson = gSon
    val root by lazy { "/${StorageUtil.getRootDirName()}/store" }

    abstract fun getPath(): String

    abstract fun getKey(entity: T): String

    open fun getSubDirectory(entity: T): String? {
        return null
    }

    abstract fun deserialize(content: String): T

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    /**
     * Resolves filesDir + root + path + optional subDir + id. For example, path /applet, subDir
     * trial and id abc give <filesDir>/<root>/applet/trial/abc.
     */
    fun getFile(id: String, subDir: String? = null): File {
        val key = buildKey(id, subDir)
        return File(context.filesDir, "$root/$key")
    }

    @Synchronized
    fun encrypt(content: String): String {
        return FinClipSDKCoreUtil.getFinClipSDKCore().encodeContentBySM(content)
    }

    /**
     * Adds the __&SM&__ marker when the stored text lacks it, so text with or without the marker
     * decodes the same way.
     */
    @Synchronized
    fun decrypt(content: String): String {
        val encryptStr = if (content.startsWith("__&SM&__")) {
            content
        } else {
            "__&SM&__$content"
        }
        return FinClipSDKCoreUtil.getFinClipSDKCore().decodeContentBySM(encryptStr)
    }

    /**
     * Missing files and directories give null, while read, decrypt and parse errors are not caught
     * here.
     */
    private fun readEntity(file: File): T? {
        return if (file.exists() && !file.isDirectory) {
            val encrypt = file.readText(kotlin.text.Charsets.UTF_8)
            val decrypt = decrypt(encrypt)
            deserialize(decrypt)
        } else {
            null
        }
    }

    @Throws(IOException::class)
    fun ensureFileExists(file: File) {
        if (file.parentFile == null || !file.parentFile!!.exists()) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    @Synchronized
    open fun getEntity(id: String, subDir: String?): T? {
        return readEntity(getFile(id, subDir))
    }

    @Synchronized
    open fun getById(id: String): T? {
        if (id.isEmpty()) return null
        return readEntity(getFile(id))
    }

    @Synchronized
    open fun save(entity: T) {
        // Any failure, including the IOException from creating the file, is logged and swallowed,
        // so the caller gets no signal that nothing was written.
        try {
            val file = getFile(getKey(entity), getSubDirectory(entity))
            ensureFileExists(file)
            file.writeText(encrypt(serialize(entity)))
        } catch (e: Exception) {
            FLog.e("FileStore", "save file error", e)
        }
    }

    @Synchronized
    open fun getAll(): List<T>? {
        val dir = File(context.filesDir, "$root${getPath()}")
        if (!dir.isDirectory) {
            // Null means the store directory does not exist yet, while an existing but empty
            // directory gives an empty list.
            return null
        }

        val result = mutableListOf<T>()

        // Walks subdirectories recursively, so entities filed under a type subdirectory are listed
        // too, and files that read as null are skipped.
        fun collectEntities(dir: File) {
            dir.listFiles()?.forEach {
                if (it.isDirectory) {
                    collectEntities(it)
                } else {
                    readEntity(it)?.also { entity -> result.add(entity) }
                }
            }
        }

        collectEntities(dir)
        return result
    }

    @Synchronized
    open fun deleteById(id: String) {
        val dir = File(context.filesDir, "$root${getPath()}")
        if (!dir.isDirectory) {
            return
        }
        // Deletes every file named id at any depth, so copies of one id in several subdirectories
        // are all removed.
        fun deleteNamedFiles(dir: File) {
            dir.listFiles()?.forEach {
                if (it.isDirectory) {
                    deleteNamedFiles(it)
                } else if (it.name == id) {
                    it.delete()
                }
            }
        }
        deleteNamedFiles(dir)
    }

    @Synchronized
    open fun clearAll() {
        val dir = File(context.filesDir, "$root${getPath()}")
        if (!dir.isDirectory) {
            return
        }
        FileUtils2.delete(dir.absolutePath)
    }

    private fun buildKey(id: String, subDir: String?): String {
        return if (subDir.isNullOrEmpty()) {
            "${getPath()}/$id"
        } else {
            "${getPath()}/$subDir/$id"
        }
    }
}
