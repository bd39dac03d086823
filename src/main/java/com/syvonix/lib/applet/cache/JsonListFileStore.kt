/*
 * Persists a list of entities as one file with one encrypted JSON line per entity, and subclasses
 * supply line parsing and identity. Every operation uses the same file id, so save rewrites the
 * whole file while append adds one line without reading it. Upsert and the remove methods load the
 * list, edit it in memory and save it back, all while holding the instance lock.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog

abstract class JsonListFileStore<T>(context: Context) : FileStore<List<T>>(context) {
    private val fileId = "data"

    override fun getKey(entity: List<T>): String {
        return fileId
    }

    @Synchronized
    override fun save(entity: List<T>) {
        try {
            val file = getFile(getKey(entity))
            ensureFileExists(file)
            val text = entity.joinToString("\n") {
                encrypt(serialize(it))
            }
            // The trailing newline lets a later append start on its own line instead of joining
            // the last entry.
            file.writeText("$text\n")
        } catch (e: Exception) {
            // Failures are only logged, so a caller cannot tell a failed save from a successful
            // one.
            FLog.e("FileStore", "save error", e)
        }
    }

    @Synchronized
    open fun append(entity: T) {
        try {
            val file = getFile(fileId)
            ensureFileExists(file)
            val json = gson.toJson(entity)
            val text = encrypt(json) + "\n"
            file.appendText(text)
        } catch (e: Exception) {
            FLog.e("FileStore", "append error", e)
        }
    }

    @Synchronized
    open fun clear() {
        deleteById(fileId)
    }

    @Synchronized
    open fun load(): List<T>? {
        return readFile(fileId)
    }

    @Synchronized
    fun upsert(entity: T) {
        // A missing file yields null from load and is treated as an empty list. The old entry is
        // removed and the new one is added at the end, so updating the first of [a, b, c] gives
        // [b, c, a].
        val list = load()?.toMutableList() ?: mutableListOf()
        list.removeAll {
            idOf(it) == idOf(entity)
        }
        list.add(entity)
        save(list)
    }

    @Synchronized
    fun removeById(id: String) {
        val list = load()?.toMutableList() ?: mutableListOf()
        list.removeAll {
            idOf(it) == id
        }
        save(list)
    }

    @Synchronized
    fun removeIf(predicate: (T) -> Boolean) {
        val list = load()?.toMutableList() ?: mutableListOf()
        list.removeAll(predicate)
        save(list)
    }

    @Synchronized
    fun removeAll(entities: List<T>) {
        val list = load()?.toMutableList() ?: mutableListOf()
        list.removeAll {
            entities.map { e -> idOf(e) }.contains(idOf(it))
        }
        save(list)
    }

    /**
     * The separate JVM name keeps it from colliding with the list-level serialize override.
     */
    @JvmName("serializeItem")
    fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    abstract fun deserializeEntity(content: String): T?

    @Synchronized
    open fun readFile(id: String): List<T>? {
        val file = getFile(id)
        if (!file.exists()) {
            return null
        }
        // Lines that fail to parse come back as null from deserializeEntity and are skipped rather than
        // failing the whole read.
        return file.readLines()
            .filter { it.isNotBlank() }.mapNotNull { deserializeEntity(decrypt(it)) }
    }

    abstract fun idOf(entity: T): String

    override fun deserialize(content: String): List<T> {
        return content.split("\n").filter { it.isNotEmpty() }.mapNotNull {
            deserializeEntity(it)
        }
    }

    override fun serialize(entity: List<T>): String {
        return entity.joinToString("\n") {
            gson.toJson(it)
        }
    }
}
