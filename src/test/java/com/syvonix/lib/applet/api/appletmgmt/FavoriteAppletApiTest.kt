/*
 * Tests the applet favorites of the configured user, both through direct AppletFavoriteManager
 * calls on the running host and through the favoriteAppletGetList and favoriteAppletDelete bridge
 * calls. AppletRuntime supplies the data directory, the launched demo applet and the bridge. Tests
 * seed applet and favorite files under dataDir before launch(). Because the manager answers
 * asynchronously, the tests poll with waitUntil.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Favorites of the running applet's user: state, add, remove and the paged list. */
@RunWith(RobolectricTestRunner::class)
class FavoriteAppletApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * A getter, so each use reads the current singleton rather than one captured when the test
     * object was built.
     */
    private val favorites get() = AppletFavoriteManager.instance

    /**
     * Gives an applet an on-disk record with a name so it can be listed; the directory is made
     * first because writeText does not create parents.
     */
    private fun addApplet(appId: String) {
        File(runtime.dataDir, "applets/$appId").mkdirs()
        File(runtime.dataDir, "applets/$appId/applet.json").writeText("""{"name":"App $appId"}""")
    }

    private fun add(): String {
        // add() polls until either callback has set result, turning the asynchronous outcome into
        // "ok" or "error CODE".
        var result: String? = null
        favorites.addFavorite(runtime.host, object : FinCallback<Any> {
            override fun onSuccess(data: Any?) { result = "ok" }
            override fun onError(code: Int, error: String?) { result = "error $code" }
        })
        runtime.waitUntil { result != null }
        return result!!
    }

    @Test
    fun addsQueriesListsAndRemovesTheAppletsFavorite() {
        // userId is set before launch so the favorites are kept under u1.
        FinAppClient.finAppConfig!!.userId = "u1"
        runtime.launch()
        assertEquals("ok", add())
        favorites.queryFavoriteState(runtime.host)
        // queryFavoriteState only starts a lookup; the test polls until the manager holds true for
        // u1 and the launched applet demo.
        runtime.waitUntil { favorites.isFavorite("u1", "demo") == true }

        val list = runtime.invoke("favoriteAppletGetList", """{"pageNo":1,"pageSize":5}""")
        assertEquals("favoriteAppletGetList:ok", list.getString("errMsg"))
        assertEquals("demo", list.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("appId"))

        assertEquals("favoriteAppletDelete:ok", runtime.invoke("favoriteAppletDelete", """{"appId":"demo"}""").getString("errMsg"))
        assertEquals(false, favorites.isFavorite("u1", "demo"))
        // After the delete, a list call with no paging params reports a total of 0.
        assertEquals(0, runtime.invoke("favoriteAppletGetList", "{}").getJSONObject("data").getInt("total"))
    }

    @Test
    fun pagesTheListNewestFirst() {
        FinAppClient.finAppConfig!!.userId = "u1"
        listOf("a1", "a2", "a3").forEach { addApplet(it) }
        File(runtime.dataDir, "favorites").mkdirs()
        // Three favorites with createTime 1, 2 and 3: newest first they run a3, a2, a1, so page 2
        // of size 2 holds only a1 while total stays 3.
        File(runtime.dataDir, "favorites/u1.json").writeText(
            """[{"appId":"a1","createTime":1},{"appId":"a2","createTime":2},{"appId":"a3","createTime":3}]""")
        runtime.launch()
        val data = runtime.invoke("favoriteAppletGetList", """{"pageNo":2,"pageSize":2}""").getJSONObject("data")
        assertEquals(3, data.getInt("total"))
        assertEquals(listOf("a1"), (0 until data.getJSONArray("list").length()).map {
            data.getJSONArray("list").getJSONObject(it).getString("appId")
        })
    }

    @Test
    fun favoritesNeedAUserId() {
        runtime.launch()
        assertEquals("favoriteAppletGetList:fail", runtime.invoke("favoriteAppletGetList", "{}").getString("errMsg"))
        // Without a userId both paths fail: the bridge list with :fail, and the direct add through
        // onError with code -2.
        assertEquals("error -2", add())
    }
}
