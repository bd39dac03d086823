/*
 * Creates ComponentHost instances with the currently registered native and web API names and
 * indexes them by appId, where ComponentHost removes its own entry on destroy. A second create for
 * the same appId replaces the earlier entry.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import java.util.WeakHashMap

internal object HostRegistry {

    /**
     * WeakHashMap holds its String keys weakly, so an entry can disappear once no other strong
     * reference to that appId string remains. getHost then returns null.
     */
    private val hostMap by lazy { WeakHashMap<String, ComponentHost>() }

    fun removeHost(appId: String) = hostMap.remove(appId)

    fun create(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        keepPage: Boolean,
        isPreload: Boolean,
        iFinAppletFilter: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ): ComponentHost {
        // toList copies the key sets, so APIs registered after this point are not seen by the new
        // host.
        val registeredApiNameList = FinAppClient.extensionApiManager.registeredApis.keys.toList()
        val registeredWebApiNameList = FinAppClient.extensionWebApiManager.registeredApis.keys.toList()
        val host = ComponentHost(
            activity,
            finAppInfo,
            keepPage,
            isPreload,
            registeredApiNameList,
            registeredWebApiNameList,
            iFinAppletFilter,
            error,
            originalFinAppConfig,
            originalFinAppInfo,
            callback
        )
        hostMap[finAppInfo.appId] = host
        return host
    }

    fun getHost(appId: String) = hostMap[appId]
}
