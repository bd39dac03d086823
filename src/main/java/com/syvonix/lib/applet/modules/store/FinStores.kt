package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * One FinStore for each store config of the SDK config, looked up by apiServer.
 */
class FinStores(application: Application, finAppConfig: FinAppConfig) {

    private val finStoreList: List<FinStore> = finAppConfig.finStoreConfigs.map {
        FinStore(application, finAppConfig, it)
    }

    fun getFinStore(apiServer: String): FinStore? {
        return finStoreList.firstOrNull { it.finStoreConfig.apiServer == apiServer }
    }

    /** The first store config is the default store. */
    fun getDefaultFinStore(): FinStore? = finStoreList.firstOrNull()

    fun getFinStoreList(): List<FinStore> = finStoreList

    /** Each store must have its own apiServer, or lookups by apiServer would be ambiguous. */
    fun isAppStoreNumValid(): Boolean {
        return finStoreList.map { it.finStoreConfig.apiServer }.distinct().size == finStoreList.size
    }
}
