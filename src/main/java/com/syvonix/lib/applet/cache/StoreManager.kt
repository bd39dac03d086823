/*
 * Keeps one process-wide registry of file-backed stores and creates each store on first request.
 * Fixed stores are lazily built properties. Per-organization, per-server and per-applet stores are
 * cached in maps keyed by a derived string, so repeated requests with the same inputs return the
 * same instance. The applet and request-cache stores share one directory key built from the hashed
 * server URL, the app id and the hashed user id. Only the first init call constructs the instance,
 * so an application or debug flag passed later is ignored.
 */
package com.syvonix.lib.applet.cache

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * 缓存管理者.
 */
class StoreManager private constructor(
    private val application: Application,
    private val debug: Boolean
) {

    companion object {

        @Volatile
        private var instance: StoreManager? = null

        /**
         * The volatile field lets most calls skip the lock, and the second null check inside the
         * lock stops two racing threads from both constructing an instance.
         */
        fun init(application: Application, debug: Boolean = true): StoreManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = StoreManager(application, debug)
                    }
                }
            }
            return instance!!
        }

        private fun getStoreRoot(context: Context, storeName: String): String {
            return "${StorageUtil.getStorageDir(context)}/store/$storeName"
        }

        fun prepareStoreDirectory(context: Context, storeName: String, apiUrl: String, appId: String) {
            // The directory sits under the store root and ends in a slash, for example
            // store/<storeName>/<md5 of apiUrl>/<appId>/.
            val dir = "${this.getStoreRoot(context, storeName)}/${MD5Utils.md5(apiUrl)}/${appId}/"
            FileUtils2.prepareDirectory(dir)
        }

    }

    private val organStores: MutableMap<String, DomainCrtStore> = LinkedHashMap()
    private val serverStores: MutableMap<String, ReportEventStore> = LinkedHashMap()

    private val cacheStores: MutableMap<String, RequestCacheStore> = LinkedHashMap()
    private val appletStores: MutableMap<String, BackgroundFetchStore> = LinkedHashMap()

    internal val appletStore: AppletStore by lazy {
        AppletStore(application, debug)
    }

    val usedAppletStore: UsedAppletStore by lazy {
        UsedAppletStore(application, false)
    }

    internal val renderingCacheStore: RenderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    internal val privacySettingStore: PrivacySettingStore by lazy {
        PrivacySettingStore(application)
    }

    internal val appletExtInfoStore: AppletExtInfoStore by lazy {
        AppletExtInfoStore(application, debug)
    }

    internal fun getOrganStore(organId: String): DomainCrtStore {
        return organStores.getOrPut(organId) {
            DomainCrtStore(application, organId)
        }
    }

    fun getServerStore(apiUrl: String): ReportEventStore {
        val url = apiUrl.removePrefix("https://").removePrefix("http://")
        return serverStores.getOrPut(url) {
            ReportEventStore(application, url)
        }
    }

    @Synchronized
    internal fun openAppletStore(apiUrl: String, appId: String, userId: String?): BackgroundFetchStore {
        // The same inputs give the same path, so a second open returns the cached store rather
        // than a new one.
        val filePath = buildDirectory(apiUrl, appId, userId)
        return appletStores.getOrPut(filePath) {
            BackgroundFetchStore(filePath, application, false)
        }
    }

    @Synchronized
    internal fun openCacheStore(apiUrl: String, appId: String, userId: String?): RequestCacheStore {
        val filePath = buildDirectory(apiUrl, appId, userId)
        return cacheStores.getOrPut(filePath) {
            RequestCacheStore(filePath, application, true)
        }
    }

    private fun buildDirectory(apiUrl: String, appId: String, userId: String?): String {
        FLog.d("StoreManager", "createDirectoryByAppInfo: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        // Without a user id the directory falls back to "defaultcache"
        return """${MD5Utils.md5(apiUrl)}/$appId/${MD5Utils.md5(userId.orElseGet { "defaultcache" })}"""
    }
}
