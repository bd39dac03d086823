/*
 * Keeps a per-user record of applet usage, copying the applet's last-used time and use count into
 * one entry under the /usedapplet path.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.modules.log.FLog

class UsedAppletStore(context: Context, cacheEnabled: Boolean) :
    ListCacheStore<UsedApplet>(context, cacheEnabled) {
    fun recordUsage(applet: FinApplet, userId: String?) {
        this.upsert(
            UsedApplet(
                applet.id,
                applet.timeLastUsed,
                applet.numberUsed,
                userId
            )
        )
    }

    override fun getPath(): String {
        return "/usedapplet"
    }

    override fun idOf(entity: UsedApplet): String {
        // Appending the user id keeps separate entries per user: applet "a1" for user "u2" keys as
        // "a1u2", while a null user keys as "a1" alone.
        return entity.id + (entity.userId ?: "")
    }

    override fun deserializeEntity(content: String): UsedApplet? {
        try {
            return gson.fromJson(content, UsedApplet::class.java)
        } catch (e: Exception) {
            FLog.e("UsedAppletStore", "convert2SingleModel:$content", e)
            return null
        }
    }

}
