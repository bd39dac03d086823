/*
 * Caches RequestCache records in memory and in encrypted files under /requestcache/<directory>,
 * naming each file by createId of its cacheId.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

internal class RequestCacheStore(private val directory: String, context: Context, cacheEnabled: Boolean) : MemoryCacheStore<RequestCache>(context, cacheEnabled) {

    override fun getKey(entity: RequestCache): String {
        return RequestCache.createId(entity.cacheId)
    }

    override fun getPath(): String {
        return "/requestcache/$directory"
    }

    override fun deserialize(content: String): RequestCache {
        return gson.fromJson(content, RequestCache::class.java)
    }

    /**
     * getById and deleteById take the raw cacheId and apply createId, which matches the name
     * getKey gives the file on save.
     */
    override fun getById(id: String): RequestCache? {
        return super.getById(RequestCache.createId(id))
    }

    override fun deleteById(id: String) {
        super.deleteById(RequestCache.createId(id))
    }

}
