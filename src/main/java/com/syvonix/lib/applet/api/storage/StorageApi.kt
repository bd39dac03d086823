/*
 * Routes key-value storage calls from the applet host to a StorageModuleHandler in two forms:
 * callback-based calls through the three-argument invoke, and blocking calls through the
 * two-argument invoke that return a result string. Every private method is a one-line
 * pass-through, so all storage behaviour lives in the handler. The handler is created lazily on
 * first use and is shared by both paths. It receives the host and this API object.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class StorageApi(host: Host) : SyncApi(host.activity) {
    /**
     * Deferring construction means the handler is only built if a storage call arrives. Kotlin's
     * default lazy is synchronized, so concurrent first calls from the sync and async paths still
     * create a single instance.
     */
    private val storageModule = lazy { StorageModuleHandler(host, this) }

    private val storageModuleHandler: StorageModuleHandler
        get() = storageModule.value

    /**
     * Lists both the plain and Sync names. Each plain name is handled by the callback invoke and
     * each Sync name by the returning invoke, so a name added here also needs a branch in the
     * matching when.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "batchSetStorage",
            "batchSetStorageSync",
            "batchGetStorage",
            "batchGetStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * Names without a branch, including the Sync ones, fall through silently, and the callback is
     * not invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> setStorage(event, param, callback)
            "getStorage" -> getStorage(event, param, callback)
            "batchSetStorage" -> batchSetStorage(event, param, callback)
            "batchGetStorage" -> batchGetStorage(event, param, callback)
            "getStorageInfo" -> getStorageInfo(callback)
            "removeStorage" -> removeStorage(param, callback)
            "clearStorage" -> clearStorage(callback)
        }
    }

    /**
     * Returns null for any name it does not handle, including the callback-only names, so an
     * unhandled name can be told apart from a handled one by the null.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> setStorageSync(event, param)
            "getStorageSync" -> getStorageSync(event, param)
            "batchSetStorageSync" -> batchSetStorageSync(event, param)
            "batchGetStorageSync" -> batchGetStorageSync(event, param)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            "removeStorageSync" -> removeStorageSync(event, param)
            "clearStorageSync" -> clearStorageSync(event)
            else -> null
        }
    }

    private fun setStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun batchSetStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.batchSetStorageSync(event, param)
    }

    private fun batchGetStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.batchGetStorageSync(event, param)
    }

    private fun getStorageInfoSync(event: String): String {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorageSync(event: String): String {
        return storageModuleHandler.clearStorageSync(event)
    }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    private fun batchSetStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.batchSetStorage(event, param, callback)
    }

    private fun batchGetStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.batchGetStorage(event, param, callback)
    }

    /**
     * Unlike the set, get and batch calls, the async info, remove and clear calls do not forward
     * the event name to the handler, while each of their Sync counterparts does.
     */
    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo(callback)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(param, callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(callback)
    }
}
