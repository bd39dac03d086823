/*
 * Keeps a per-organization list of DomainCrt records under /domaincrt/<organId> through the list
 * cache store, identifying each record by its domain and parsing entries with Gson.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

internal class DomainCrtStore(context: Context, private val organId: String) : ListCacheStore<DomainCrt>(context) {

    override fun getPath(): String {
        return "/domaincrt/$organId"
    }

    override fun idOf(entity: DomainCrt): String {
        return entity.domain
    }

    override fun deserializeEntity(content: String): DomainCrt {
        return gson.fromJson(content, DomainCrt::class.java)
    }
}
