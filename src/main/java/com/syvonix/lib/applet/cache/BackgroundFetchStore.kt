/*
 * Stores BackgroundFetchData in the memory-cached file store under /backgroundfetch/<directory>,
 * with one file per fetch type.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

internal class BackgroundFetchStore(private val directory: String, context: Context, cacheEnabled: Boolean) : MemoryCacheStore<BackgroundFetchData>(context, cacheEnabled) {


    override fun getKey(entity: BackgroundFetchData): String {
        return BackgroundFetchData.createId(entity.fetchType)
    }

    override fun getPath(): String {
        return "/backgroundfetch/$directory"
    }

    override fun deserialize(content: String): BackgroundFetchData {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }

    /**
     * Callers pass the raw fetch type, which createId turns into the stored id, the same way
     * getKey names the file on save.
     */
    override fun getById(id: String): BackgroundFetchData? {
        return super.getById(BackgroundFetchData.createId(id))
    }
}
