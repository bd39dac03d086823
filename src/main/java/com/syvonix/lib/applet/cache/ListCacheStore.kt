/*
 * Adds an optional in-memory copy of the whole entity list on top of the JSON list file store.
 * Reads fill it and save replaces it, while append, clearAll and deleteById drop it so the next
 * read goes back to the file.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

abstract class ListCacheStore<T>(context: Context, private val cacheEnabled: Boolean = true) : JsonListFileStore<T>(context) {

        private var cachedEntities: List<T>? = null
    @Synchronized
    override fun readFile(id: String): List<T>? {
        return if (cacheEnabled) {
            // The cached list is kept without regard to id, and a null read leaves it null so the
            // file is tried again on the next read.
            cachedEntities ?: super.readFile(id).also { cachedEntities = it }
        } else {
            super.readFile(id)
        }
    }

    @Synchronized
    override fun save(entity: List<T>) {
        if (cacheEnabled) {
            this.cachedEntities = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun append(entity: T) {
        // Drops the cached list so the next read sees the appended record.
        cachedEntities = null
        super.append(entity)
    }

    @Synchronized
    override fun clearAll() {
        cachedEntities = null
        super.clearAll()
    }

    @Synchronized
    override fun deleteById(id: String) {
        cachedEntities = null
        super.deleteById(id)
    }
}
