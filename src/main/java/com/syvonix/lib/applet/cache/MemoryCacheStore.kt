/*
 * Puts a map of decoded entities in front of the file store so repeated lookups skip reading and
 * decrypting files. Keys are either the id alone or subDir_id. Saves write through to both layers,
 * and deletes and clears empty the map before touching the files.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections

abstract class MemoryCacheStore<T>(context: Context, private val cacheEnabled: Boolean = true) : FileStore<T>(context) {

    private val memoryCache = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    open fun loadEntity(id: String, subDir: String?, fromStorage: Boolean): T? {
        return if (fromStorage) {
            super.getEntity(id, subDir)?.also {
                memoryCache[buildKey(id, subDir)] = it
            }
        } else {
            getById(id)
        }
    }

    @Synchronized
    override fun getEntity(id: String, subDir: String?): T? {
        if (!cacheEnabled) return super.getEntity(id, subDir)
        val cached = memoryCache[buildKey(id, subDir)]
        // Only non-null reads are cached, so a missing entity is looked up on disk again each
        // time.
        return if (cached == null) {
            val read = super.getEntity(id, subDir)
            if (read != null) {
                memoryCache[buildKey(id, subDir)] = read
            }
            read
        } else {
            cached
        }
    }

    @Synchronized
    override fun getById(id: String): T? {
        if (!cacheEnabled) return super.getById(id)
        val cached = memoryCache[id]
        return if (cached == null) {
            val read = super.getById(id)
            if (read != null) {
                memoryCache[id] = read
            }
            read
        } else {
            cached
        }
    }

    @Synchronized
    override fun deleteById(id: String) {
        val iterator = memoryCache.entries.iterator()
        while (iterator.hasNext()) {
            // Suffix matching removes both the plain id key and any subDir_id key, such as
            // trial_abc for id abc.
            if (iterator.next().key.endsWith(id)) {
                iterator.remove()
            }
        }
        super.deleteById(id)
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            memoryCache[buildKey(getKey(entity), getSubDirectory(entity))] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun clearAll() {
        memoryCache.clear()
        super.clearAll()
    }

    @Synchronized
    override fun getAll(): List<T>? {
        return super.getAll()
    }

    /**
     * A blank subDir counts as none: buildKey("abc", "trial") gives "trial_abc", while
     * buildKey("abc", " ") gives "abc".
     */
    private fun buildKey(id: String, subDir: String?): String {
        return if (subDir != null && !subDir.isBlank()) {
            subDir + "_" + id
        } else {
            id
        }
    }
}
