/*
 * Calls FinAppManager's store methods against the test API server, whose answers come from applet
 * records and favorites files written under the runtime's data folder. The await helper turns each
 * callback into a value: the success data, or "error <code>" on failure. It polls until one of the
 * two has been set.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The host's store calls of FinAppManager: search, QR code, bound applets, favorites. */
@RunWith(RobolectricTestRunner::class)
class FinAppManagerStoreCallsTest {

    @get:Rule
    val runtime = AppletRuntime()

    private val manager get() = FinAppClient.finAppManager

    private fun addApplet(appId: String, record: String) {
        // The applet's folder is made first, since writeText doesn't create missing parent
        // folders.
        File(runtime.dataDir, "applets/$appId").mkdirs()
        File(runtime.dataDir, "applets/$appId/applet.json").writeText(record)
    }

    /** Runs a call and answers its success value, or "error <code>". */
    private fun <T> await(call: (FinCallback<T>) -> Unit): Any? {
        // Unit means "no answer yet", because a success value may itself be null.
        var result: Any? = Unit
        call(object : FinCallback<T> {
            override fun onSuccess(data: T) { result = data }
            override fun onError(code: Int, error: String?) { result = "error $code" }
        })
        // Polls until either callback has run.
        runtime.waitUntil { result != Unit }
        return result
    }

    @Test
    fun searchesTheStoreByName() {
        addApplet("weather", """{"name":"Weather Now","description":"forecasts"}""")
        val found = await { cb: FinCallback<com.syvonix.lib.applet.sdk.model.SearchAppletResponse> ->
            manager.searchApplets(SearchAppletRequest(runtime.apiServer, "weather"), cb)
        } as com.syvonix.lib.applet.sdk.model.SearchAppletResponse
        // Only the weather applet is listed for the query "weather".
        assertEquals(listOf("weather"), found.list!!.map { it.appId })
    }

    @Test
    fun parsesAQrCodeAndRefusesAnUnknownServer() {
        // The QR parse takes a FinSimpleCallback, which is wrapped here to forward into await's
        // callback.
        val parsed = await { cb: FinCallback<com.syvonix.lib.applet.sdk.model.ParsedAppletInfo> ->
            manager.parseAppletInfoFromWXQrCode("https://qr.example/mop?appId=demo&path=pages/detail/detail", runtime.apiServer,
                object : com.syvonix.lib.applet.modules.callback.FinSimpleCallback<com.syvonix.lib.applet.sdk.model.ParsedAppletInfo>() {
                    override fun onSuccess(result: com.syvonix.lib.applet.sdk.model.ParsedAppletInfo) = cb.onSuccess(result)
                    override fun onError(code: Int, error: String?) = cb.onError(code, error)
                })
        } as com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
        // The appId from the URL's query is also the codeId, and path is the query's path value.
        assertEquals(listOf("demo", "demo", "pages/detail/detail"), listOf(parsed.appId, parsed.codeId, parsed.path))
        assertEquals("error 11002", await { cb: FinCallback<com.syvonix.lib.applet.sdk.model.SearchAppletResponse> ->
            manager.searchApplets(SearchAppletRequest("http://127.0.0.1:1", "demo"), cb)
        })
    }

    @Test
    fun listsBoundAppletsOfAClassWithTheirLogosOnTheServer() {
        addApplet("tool1", """{"name":"Tool","appClass":"tools","displayStatus":1,"logo":"/logo/tool1.png"}""")
        // tool2 is in the same class but forbidden, so only tool1 is bound.
        addApplet("tool2", """{"name":"Banned","appClass":"tools","displayStatus":1,"isForbidden":true}""")
        val bound = await { cb: FinCallback<com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse> ->
            manager.getBindApplets(FetchBindAppletRequest(runtime.apiServer, "tools"), cb)
        } as com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
        assertEquals(listOf("tool1"), bound.items.map { it.miniAppId })
        // The relative logo path comes back prefixed with the API server's address.
        assertEquals("${runtime.apiServer}/logo/tool1.png", bound.items[0].logo)
    }

    @Test
    fun listsTheFavoritesOfTheConfiguredUserOnly() {
        File(runtime.dataDir, "favorites").mkdirs()
        File(runtime.dataDir, "favorites/u1.json").writeText("""[{"appId":"demo","createTime":5}]""")
        val request = FavoriteAppletListRequest(runtime.apiServer)
        // No user id is configured yet, and the call fails with error 9002.
        assertEquals("error 9002", await { cb: FinCallback<com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp> ->
            manager.getFavoriteApplets(request, cb)
        })
        // Sets the user whose favorites file, u1.json, was written above.
        FinAppClient.finAppConfig!!.userId = "u1"
        val favorites = await { cb: FinCallback<com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp> ->
            manager.getFavoriteApplets(request, cb)
        } as com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
        // The name Demo isn't in the favorites file and comes from the applet's details.
        assertEquals(listOf("demo" to "Demo"), favorites.list.map { it.appId to it.name })
    }
}
