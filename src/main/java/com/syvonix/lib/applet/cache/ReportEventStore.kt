/*
 * Queues ReportEvent records in a JSON list file under /reportevent/<apiUrl>, one store per
 * endpoint, and tracks how many events the list holds. The count is set when the list is read or
 * saved, incremented on enqueue and cleared on delete.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

class ReportEventStore(context: Context, private val apiUrl: String) : JsonListFileStore<ReportEvent>(context) {

    companion object {
        private const val TAG = "ReportEventStore"
    }

    private var cachedCount: Int? = null

    override fun getPath(): String {
        return "/reportevent/$apiUrl"
    }

    /**
     * A record that fails to parse is logged and becomes null instead of throwing.
     */
    override fun deserializeEntity(content: String): ReportEvent? {
        return  try {
            gson.fromJson(content, ReportEvent::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "convert2SingleModel error\n$content", e)
            e.printStackTrace()
            null
        }
    }

    override fun idOf(entity: ReportEvent): String {
        return entity.id
    }

    @Synchronized
    override fun readFile(id: String): List<ReportEvent>? {
        val content = super.readFile(id)
        cachedCount = content?.size
        return content
    }

    @Synchronized
    override fun save(entity: List<ReportEvent>) {
        cachedCount = entity.size
        super.save(entity)
    }

    @Synchronized
    fun enqueue(entity: ReportEvent) {
        // Only a known count is incremented: after a read of 3 events it becomes 4, while an
        // unknown count stays null.
        cachedCount = cachedCount?.inc()
        super.append(entity)
    }

    @Synchronized
    override fun deleteById(id: String) {
        cachedCount = null
        super.deleteById(id)
    }
}
