/*
 * Checks the storage APIs through the runtime bridge, calling each in its async and Sync form, and
 * both forms must answer alike. Entries live in a SharedPreferences file named through
 * AppletScopeManager, so one test reads that file directly. Every test starts from a freshly
 * launched applet. The failure tests use getStorageInfo's key list to check that a refused write
 * leaves no key behind.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The storage APIs through the bridge: each call in its async and Sync form, and the limits. */
@RunWith(RobolectricTestRunner::class)
class StorageApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Runs inside the rule's setup, so every test calls the bridge on an applet that is already
     * launched.
     */
    @Before
    fun launch() {
        runtime.launch()
    }

    /**
     * Shortcut for calls where only the answer message matters; params default to an empty object.
     */
    private fun errMsg(event: String, params: String = "{}") = runtime.invoke(event, params).getString("errMsg")

    @Test
    fun setsAndGetsEntriesInTheFileOfTheAppAndUser() {
        assertEquals("setStorage:ok", errMsg("setStorage", """{"key":"a","data":"1"}"""))
        assertEquals("setStorageSync:ok", errMsg("setStorageSync", """{"key":"b","data":"2"}"""))
        assertEquals("2", runtime.invoke("getStorage", """{"key":"b"}""").getString("data"))
        assertEquals("1", runtime.invoke("getStorageSync", """{"key":"a"}""").getString("data"))
        // The value written through the bridge must be readable as plain text in the preferences
        // file the scope manager names.
        val file = AppletScopeManager.getLocalMD5PreferenceName("demo", "")
        assertEquals("1", runtime.activity.getSharedPreferences(file, Context.MODE_PRIVATE).getString("a", null))
    }

    @Test
    fun setsAndGetsBatches() {
        assertEquals("batchSetStorage:ok", errMsg("batchSetStorage", """{"data":[{"key":"a","data":"1"},{"key":"b","data":"2"}]}"""))
        assertEquals("batchSetStorageSync:ok", errMsg("batchSetStorageSync", """{"data":[{"key":"c","data":"3"}]}"""))
        // The absent key x keeps its slot as JSON null, so results line up with keyList.
        val list = runtime.invoke("batchGetStorage", """{"keyList":["a","x","c"]}""").getJSONArray("dataList")
        assertEquals(listOf<Any>("1", org.json.JSONObject.NULL, "3"), List(list.length()) { list.get(it) })
        // The Sync form takes its keys under data and answers under data, instead of keyList and
        // dataList.
        assertEquals(JSONArray("""["2"]""").toString(), runtime.invoke("batchGetStorageSync", """{"data":["b"]}""").getJSONArray("data").toString())
    }

    @Test
    fun storesNothingOfABatchWithAnEmptyValue() {
        // The first entry is valid, yet the empty value in the second fails the whole batch in
        // both forms, and the key list stays empty.
        val batch = """{"data":[{"key":"a","data":"1"},{"key":"b","data":""}]}"""
        assertEquals("batchSetStorage:fail value is null", errMsg("batchSetStorage", batch))
        assertEquals("batchSetStorageSync:fail value is null", errMsg("batchSetStorageSync", batch))
        assertEquals("[]", runtime.invoke("getStorageInfoSync").getJSONArray("keys").toString())
    }

    @Test
    fun tellsTheKeysAndSizes() {
        // One key with a 2047-character value; both info forms must agree on the key list and on
        // these size figures.
        runtime.invoke("setStorage", """{"key":"k","data":"${"v".repeat(2047)}"}""")
        for (event in listOf("getStorageInfo", "getStorageInfoSync")) {
            val info = runtime.invoke(event)
            assertEquals("""["k"]""", info.getJSONArray("keys").toString())
            assertEquals(2, info.getInt("currentSize"))
            assertEquals(10240, info.getInt("limitSize"))
        }
    }

    @Test
    fun removesEntries() {
        runtime.invoke("batchSetStorage", """{"data":[{"key":"a","data":"1"},{"key":"b","data":"2"}]}""")
        // Removing answers with the removed value in data.
        assertEquals("1", runtime.invoke("removeStorage", """{"key":"a"}""").getString("data"))
        assertEquals("2", runtime.invoke("removeStorageSync", """{"key":"b"}""").getString("data"))
        assertEquals("[]", runtime.invoke("getStorageInfoSync").getJSONArray("keys").toString())
    }

    @Test
    fun clearsEntries() {
        runtime.invoke("setStorage", """{"key":"a","data":"1"}""")
        // Each clear form must empty the key list. The entry is written again between the two
        // calls so the Sync form has something to clear.
        assertEquals("clearStorage:ok", errMsg("clearStorage"))
        assertEquals("[]", runtime.invoke("getStorageInfo").getJSONArray("keys").toString())
        runtime.invoke("setStorage", """{"key":"a","data":"1"}""")
        assertEquals("clearStorageSync:ok", errMsg("clearStorageSync"))
        assertEquals("[]", runtime.invoke("getStorageInfo").getJSONArray("keys").toString())
    }

    @Test
    fun refusesAnEntryOverOneMegabyte() {
        // A value of 1024 * 1024 characters is refused by both forms, with the SDK's string
        // resource as the reason, and nothing is stored.
        val params = """{"key":"k","data":"${"x".repeat(1024 * 1024)}"}"""
        val limit = runtime.activity.getString(com.syvonix.lib.applet.R.string.fin_applet_single_key_max_one_mb)
        assertEquals("setStorage:fail $limit", errMsg("setStorage", params))
        assertEquals("setStorageSync:fail $limit", errMsg("setStorageSync", params))
        assertEquals("[]", runtime.invoke("getStorageInfoSync").getJSONArray("keys").toString())
    }

    @Test
    fun failsForAMissingKey() {
        // An absent key and a missing key fail with different messages, and the empty-key check
        // applies to both set and get.
        assertEquals("getStorage:fail data not found", errMsg("getStorage", """{"key":"none"}"""))
        assertEquals("getStorageSync:fail data not found", errMsg("getStorageSync", """{"key":"none"}"""))
        assertEquals("setStorage:fail key is empty", errMsg("setStorage", """{"data":"1"}"""))
        assertEquals("getStorageSync:fail key is empty", errMsg("getStorageSync", """{}"""))
    }
}
