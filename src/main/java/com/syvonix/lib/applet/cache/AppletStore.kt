/*
 * Keeps FinApplet records in the memory-cached file store under /applet, filed by applet type so
 * that release and non-release copies of one id stay apart. Release applets sit directly under the
 * path, and other types go in a subdirectory named by the type value. The id-based overrides run
 * the inherited lookups under this object's lock.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

internal class AppletStore(context: Context, cacheEnabled: Boolean) : MemoryCacheStore<FinApplet>(context, cacheEnabled) {

    /**
     * A null or empty appletType counts as RELEASE, which maps to no subdirectory.
     */
    override fun getSubDirectory(entity: FinApplet): String? {
        return toTypeValue(if (entity.appletType.isNullOrEmpty()) FinAppletType.RELEASE else FinAppletType.parse(entity.appletType))
    }

    override fun getKey(entity: FinApplet): String {
        return entity.id
    }

    override fun getPath(): String {
        return "/applet"
    }

    override fun deserialize(content: String): FinApplet {
        return gson.fromJson(content, FinApplet::class.java)
    }

    @Synchronized
    override fun getAll(): List<FinApplet>? {
        return super.getAll()
    }

    @Synchronized
    override fun getById(id: String): FinApplet? {
        return super.getById(id)
    }

    @Synchronized
    override fun clearAll() {
        super.clearAll()
    }

    @Synchronized
    override fun deleteById(id: String) {
        super.deleteById(id)
    }

    @Synchronized
    fun loadApplet(id: String, appType: FinAppletType, fromStorage: Boolean): FinApplet? {
        return loadEntity(id, toTypeValue(appType), fromStorage)
    }

    @Synchronized
    fun getApplet(id: String, appType: FinAppletType): FinApplet? {
        return getEntity(id, toTypeValue(appType))
    }

    /**
     * Stamps the current clock as the last-used time before saving, so both the file and the
     * memory cache keep the new time.
     */
    fun touchAndSave(entity: FinApplet) {
        entity.timeLastUsed = System.currentTimeMillis()
        save(entity)
    }

    private fun toTypeValue(v: FinAppletType): String? {
        return if (v == FinAppletType.RELEASE) null else v.value
    }
}
