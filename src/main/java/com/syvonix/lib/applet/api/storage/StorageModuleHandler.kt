/*
 * Serves an applet's key-value storage calls from one private SharedPreferences file whose name
 * comes from the host's appId and user id. Each operation exists in a callback form that reports
 * through ICallback and a Sync form that returns a JSON string built by SyncApi. Construction runs
 * the preference migration and then counts the stored data. Every write, removal and clear updates
 * the running total in curSize, and later writes are checked against a 10 MB character budget. All
 * values are stored and returned as strings.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.PreferenceHelper

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 * host supplies the activity, appId and user id used to name the file, and syncApi builds the
 * success and failure JSON that every Sync method returns.
 */
class StorageModuleHandler(
    private val host: Host,
    private val syncApi: SyncApi
) {
    companion object {
        private const val TAG = "StorageModuleHandler"
        /**
         * Limits count characters, not bytes, because calculateDataSize and the entry checks add
         * String lengths: 10240 * 1024 = 10485760 characters in total. getStorageInfo reports this
         * limit as 10240 after dividing by 1024.
         */
        private const val MAX_SIZE = 10240 * 1024 // 10M
        /**
         * An entry passes while key.length + data.length is at most 1048576. A one-character key
         * with 1048575 characters of data is accepted, and one more character is rejected.
         */
        private const val SINGLE_KEY_MAX_SIZE = 1024 * 1024 // 1M
    }

    private val activity = host.activity
    /**
     * Recomputed on every read from host.appId and the user id, so it follows whatever those
     * return at call time. A blank result makes most calls fail before they touch storage.
     */
    private val md5PreferenceName: String
        get() {
            return AppletScopeManager.getLocalMD5PreferenceName(
                host.appId, host.finAppConfig.userId.nullToEmpty()
            )
        }
    /**
     * Running total of key plus value characters across the whole file. It is set from
     * calculateDataSize after each change, reset to 0 on clear, and compared to MAX_SIZE by the
     * write calls before they store anything.
     */
    private var curSize: Int = 0
    private var cacheFile: File? = null

    init {
        // Migration runs before the count, so curSize includes whatever the migration leaves in
        // the md5-named file.
        migratePreferences()
        curSize = calculateDataSize()
    }

    private fun migratePreferences() {
        PreferenceHelper.migrate(
            activity,
            AppletScopeManager.getLocalPreferenceName(host.appId, host.finAppConfig.userId.nullToEmpty()),
            md5PreferenceName
        )
    }

    /**
     * The checks run in this order: preference name, total size, key, data, entry size. Each
     * failure reports through the callback and returns before anything is written.
     */
    fun setStorage(event: String, params: JSONObject, callback: ICallback) {
        if (md5PreferenceName.isBlank()) {
            callback.onFail()
            return
        }
        // Only the total from before this write is compared, without the new entry added. A store
        // starting at 10485759 characters therefore still accepts an entry of up to 1 MB.
        if (curSize >= MAX_SIZE) {
            callback.onFail(
                JSONObject().put("errMsg", "$event:fail ${activity.getString(R.string.fin_applet_all_data_max_ten_mb)}"))
            return
        }

        // optString gives an empty string when key is absent and the text form of a non-string
        // value. A missing key fails here, and a numeric key 5 is stored under "5".
        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }

        val data = params.optString("data")
        if (data.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val dataSize = key.length + data.length
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        if (dataSize > SINGLE_KEY_MAX_SIZE){
            callback.onFail(
                JSONObject().put("errMsg", "$event:fail ${activity.getString(R.string.fin_applet_single_key_max_one_mb)}"))
            return
        }

        // apply updates the in-memory map at once and writes to disk later, so the
        // calculateDataSize call right after it already sees the new value.
        activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE).edit().putString(key, data).apply()
        curSize = calculateDataSize()
        FLog.d(TAG, "setStorage mCurSize : $curSize")
        callback.onSuccess(null)
    }

    /**
     * Same checks and write as setStorage. Each failure becomes a string from
     * syncApi.getFailureRes naming the event, and success returns the serialized getSuccessRes
     * object.
     */
    fun setStorageSync(event: String, params: JSONObject): String {
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }
        if (curSize >= MAX_SIZE) {
            return syncApi.getFailureRes(
                event, activity.getString(R.string.fin_applet_all_data_max_ten_mb))
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }

        val data = params.optString("data")
        if (data.isNullOrEmpty()) {
            return syncApi.getFailureRes(event, "data is $data")
        }

        val dataSize = key.length + data.length
        if (dataSize > SINGLE_KEY_MAX_SIZE){
            return syncApi.getFailureRes(
                event, activity.getString(R.string.fin_applet_single_key_max_one_mb))
        }

        activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE).edit().putString(key, data).apply()
        curSize = calculateDataSize()
        FLog.d(TAG, "setStorageSync mCurSize : $curSize")
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(event: String, params: JSONObject, callback: ICallback) {
        if (md5PreferenceName.isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }

        try {
            val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            // contains separates a missing key, which fails with data not found, from a stored
            // value. Without it, getString would return the empty default and the call would look
            // like a success.
            if (!preference.contains(key)) {
                callback.onFail(JSONObject().put("errMsg", "${event}:fail data not found"))
                return
            }
            val data = preference.getString(key, "")
            val result = JSONObject()
            result.put("data", data)
            // dataType is always String because every write in this class uses putString.
            result.put("dataType", "String")
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageSync(event: String, params: JSONObject): String {
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }
        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }

        try {
            val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            if (!preference.contains(key)) {
                return syncApi.getFailureRes(event, "data not found")
            }
            val data = preference.getString(key, "")
            // Success adds data and dataType to the object from getSuccessRes before serializing
            // it.
            return syncApi.getSuccessRes(event)
                .put("data", data)
                .put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun removeStorage(params: JSONObject, callback: ICallback) {
        if (md5PreferenceName.isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }

        try {
            val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            // An absent key still succeeds and returns an empty string as data, because getString
            // falls back to its default.
            val data = preference.getString(key, "")
            preference.edit().remove(key).apply()
            curSize = calculateDataSize()
            callback.onSuccess(JSONObject().put("data", data))
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            // The size is recounted here too, because the remove may already have been applied
            // when the exception arose.
            curSize = calculateDataSize()
            callback.onFail()
        }
    }

    fun removeStorageSync(event: String,  params: JSONObject): String {
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }

        val data: String?
        try {
            val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            // As in removeStorage, the removed value is read first so it can be returned, and a
            // key that was never stored yields an empty string.
            data = preference.getString(key, "")
            preference.edit().remove(key).apply()
            curSize = calculateDataSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $curSize")
            return syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            curSize = calculateDataSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $curSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun clearStorage(callback: ICallback) {
        // Unlike the other calls, this does not check the preference name. curSize is set to 0
        // directly because an emptied file has no characters to count.
        activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        cacheFile?.delete()
        curSize = 0
        callback.onSuccess(null)
    }

    fun clearStorageSync(event: String): String {
        // Same clear and reset as clearStorage, reported as the serialized success object for the
        // event.
        activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        cacheFile?.delete()
        curSize = 0
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorageInfo(callback: ICallback) {
        if (md5PreferenceName.isBlank()) {
            callback.onFail()
            return
        }

        try {
            var preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            // Keys come from getAll, so the list covers every entry in the file in no guaranteed
            // order, including entries not written through this class.
            val keys = JSONArray(preference?.getAll()?.keys)
            val result = JSONObject()
            // Size is recounted before reporting. currentSize is whole kilobytes rounded down, so
            // 1500 characters report as 1 and anything under 1024 as 0.
            curSize = calculateDataSize()
            result.put("keys", keys)
                .put("currentSize", curSize / 1024)
                .put("limitSize", MAX_SIZE / 1024)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageInfoSync(event: String): String {
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }
        try {
            var preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            val keys = JSONArray(preference?.getAll()?.keys)
            curSize = calculateDataSize()
            // The same keys, currentSize and limitSize fields as getStorageInfo are added onto the
            // getSuccessRes object.
            val result = syncApi.getSuccessRes(event)
                .put("keys", keys)
                .put("currentSize", curSize / 1024)
                .put("limitSize", MAX_SIZE / 1024)
            return result.toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=$event params=$params")
        if (md5PreferenceName.isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is $md5PreferenceName"))
            return
        }

        // As in setStorage, only the total from before the batch is compared, and the batch's own
        // entries are not added to it.
        if (curSize >= MAX_SIZE) {
            val errMsg = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
            callback.onFail(apiFail(event, errMsg))
            return
        }

        // data must be a non-empty array of objects with key and data fields. Elements that are
        // not objects are skipped by both loops.
        val array = params.optJSONArray("data")
        if (array == null || array.length() == 0) {
            callback.onFail(apiFail(event, "data is null or empty"))
            return
        }

        // Every key, value and entry size is checked before anything is written, so a bad entry
        // fails the batch with nothing stored.
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }
            val data = obj.optString("data")
            if (data.isNullOrEmpty()) {
                callback.onFail(apiFail(event, "value is null"))
                return
            }
            if (key.length + data.length > SINGLE_KEY_MAX_SIZE) {
                callback.onFail(apiFail(event, activity.getString(R.string.fin_applet_single_key_max_one_mb)))
                return
            }
        }

        // Entries are stored one at a time with a separate apply each, and the whole file is
        // recounted after every entry.
        val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }

            // Data and size were already checked before the write loop, so these checks do not
            // fail here.
            val data = obj.optString("data")
            if (data.isNullOrEmpty()) {
                callback.onFail(apiFail(event, "value is null"))
                return
            }

            val dataSize = key.length + data.length
            if (dataSize > SINGLE_KEY_MAX_SIZE) {
                val errMsg = activity.getString(R.string.fin_applet_single_key_max_one_mb)
                callback.onFail(apiFail(event, errMsg))
                return
            }

            preference.edit().putString(key, data).apply()
            curSize = calculateDataSize()
        }

        callback.onSuccess(null)
    }

    /**
     * Mirrors batchSetStorage, with a validation pass before the write pass, but returns the
     * failure or success string instead of calling back.
     */
    fun batchSetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchSetStorageSync event=$event params=$params")
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }

        if (curSize >= MAX_SIZE) {
            return syncApi.getFailureRes(
                event, activity.getString(R.string.fin_applet_all_data_max_ten_mb))
        }

        val array = params.optJSONArray("data")
        if (array == null || array.length() == 0) {
            return syncApi.getFailureRes(event, "data is null or empty")
        }

        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isNullOrBlank()) {
                return syncApi.getFailureRes(event, "internal error set DB data fail")
            }
            val data = obj.optString("data")
            if (data.isNullOrEmpty()) {
                return syncApi.getFailureRes(event, "value is null")
            }
            if (key.length + data.length > SINGLE_KEY_MAX_SIZE) {
                return syncApi.getFailureRes(
                    event, activity.getString(R.string.fin_applet_single_key_max_one_mb))
            }
        }

        // Reached only when the first loop found every object entry valid, so this loop stores
        // each entry in array order.
        val preference = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isNullOrBlank()) {
                return syncApi.getFailureRes(event, "internal error set DB data fail")
            }

            val data = obj.optString("data")
            if (data.isNullOrEmpty()) {
                return syncApi.getFailureRes(event, "value is null")
            }

            val dataSize = key.length + data.length
            if (dataSize > SINGLE_KEY_MAX_SIZE) {
                return syncApi.getFailureRes(
                    event, activity.getString(R.string.fin_applet_single_key_max_one_mb))
            }

            preference.edit().putString(key, data).apply()
            curSize = calculateDataSize()
        }

        return syncApi.getSuccessRes(event).toString()
    }

    fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (md5PreferenceName.isBlank()) {
            callback.onFail(apiFail("PreferenceName is $md5PreferenceName"))
            return
        }

        try {
            val sharedPreferences = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            // Keys are read from keyList here. batchGetStorageSync reads them from data and
            // returns the values under data rather than dataList.
            val array = params.optJSONArray("keyList")
            // Only a missing or non-array keyList fails. An empty array succeeds with an empty
            // dataList.
            if (array == null) {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }
            val data = JSONArray()
            for (index in 0 until array.length()) {
                val key = array.optString(index)
                // A blank key stops the whole batch with no partial result, even if earlier keys
                // were found.
                if (key.isNullOrBlank()) {
                    callback.onFail(apiFail(event, "key is empty"))
                    return
                }
                if (sharedPreferences.contains(key)) {
                    val value = sharedPreferences.getString(key, "")
                    data.put(value)
                } else {
                    // A missing key keeps its slot as null, so dataList lines up index for index
                    // with the keys. For keys [a, b] with only b stored, the result is [null,
                    // value of b].
                    data.put(null)
                }
            }

            val result = apiOk(event).put("dataList", data)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            t.printStackTrace()
            // Any throwable, not just JSONException, becomes a failure carrying its message, or an
            // empty message when it has none.
            callback.onFail(apiFail(event, t.localizedMessage.orEmpty()))
        }
    }

    fun batchGetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (md5PreferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $md5PreferenceName")
        }

        // The try is an expression: each branch yields the string returned to the caller, and the
        // return inside the loop leaves the whole function.
        return try {
            val sharedPreferences = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)
            val array = params.optJSONArray("data")
            if (array != null) {
                val data = JSONArray()
                for (index in 0 until array.length()) {
                    val key = array.optString(index)
                    if (key.isNullOrBlank()) {
                        return syncApi.getFailureRes(event, "key is empty")
                    }
                    if (sharedPreferences.contains(key)) {
                        val value = sharedPreferences.getString(key, "")
                        data.put(value)
                    } else {
                        // Same null placeholder as batchGetStorage, so positions in the result
                        // match positions in the request.
                        data.put(null)
                    }
                }

                val result = syncApi.getSuccessRes(event).put("data", data)
                result.toString()
            } else {
                syncApi.getFailureRes(event, "empty keys")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            syncApi.getFailureRes(event, t.localizedMessage)
        }
    }

    /**
     * Sums the key length plus the text form of each value over getAll. Values stored by this
     * class are strings, so this is their character count, and an empty map gives 0.
     */
    private fun calculateDataSize(): Int {
        val all = activity.getSharedPreferences(md5PreferenceName, Context.MODE_PRIVATE)?.getAll()
        var dataSize = 0
        all?.asSequence()?.forEach { entry ->
            dataSize +=  (entry.key.length + entry.value.toString().length)
        }
        return dataSize
    }
}
