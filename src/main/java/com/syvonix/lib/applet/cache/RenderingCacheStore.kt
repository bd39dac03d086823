/*
 * Stores RenderingCache records as encrypted JSON files under /renderingcache, one per record id,
 * with no memory cache, so every read goes to disk.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

internal class RenderingCacheStore(context: Context) : FileStore<RenderingCache>(context) {

    override fun getKey(entity: RenderingCache): String {
        return entity.id
    }

    override fun getPath(): String {
        return "/renderingcache"
    }

    override fun deserialize(content: String): RenderingCache {
        return gson.fromJson(
            content,
            RenderingCache::class.java
        )
    }
}
