/*
 * Stores FinAppletExtInfo records through the memory-cached, encrypted file store, one file per
 * record id under /finclipExtInfo, and parses each record with Gson when it is read.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

internal class AppletExtInfoStore(context: Context, cacheEnable: Boolean) :
    MemoryCacheStore<FinAppletExtInfo>(context, cacheEnable) {
    override fun getPath(): String {
        return "/finclipExtInfo"
    }

    override fun getKey(entity: FinAppletExtInfo): String {
        return entity.id
    }

    override fun deserialize(content: String): FinAppletExtInfo {
        return gson.fromJson(content, FinAppletExtInfo::class.java)
    }
}
