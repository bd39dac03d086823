/*
 * Caches PrivacySetting records per app id both in memory and in encrypted files under
 * /privacysetting, with the memory cache enabled through the default constructor argument.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

internal class PrivacySettingStore(context: Context) : MemoryCacheStore<PrivacySetting>(context) {


    override fun getKey(entity: PrivacySetting): String {
        return entity.appId
    }

    override fun getPath(): String {
        return "/privacysetting"
    }

    override fun deserialize(content: String): PrivacySetting {
        return gson.fromJson(content, PrivacySetting::class.java)
    }

}
