package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.WifiManager
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/** request, downloadFile, uploadFile, taskAbort, the background pre-fetch and the local IP through the bridge, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NetworkRequestTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * /slow blocks on this latch, and stop opens it so that blocked handlers return before the
     * server shuts down.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which base reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // HttpServer picks the longest matching context, so every path outside /gzip lands here.
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/slow" -> { release.await(10, TimeUnit.SECONDS); "late" }
                "/file.txt" -> "x".repeat(100_000)
                else -> JSONObject().put("method", exchange.requestMethod)
                    .put("type", exchange.requestHeaders.getFirst("Content-Type"))
                    .put("query", exchange.requestURI.query)
                    .put("body", exchange.requestBody.readBytes().decodeToString()).toString()
            }.toByteArray()
            exchange.responseHeaders.add("Echo", "yes")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/gzip") { exchange ->
            val body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("x".repeat(20_000).toByteArray()) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool gives each exchange its own thread, so a request held on /slow does not
        // block the others.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        release.countDown()
        server.stop(0)
    }

    /** The applet's store record, with its domain lists and pre-fetch url. */
    private fun launch(domains: String? = """{"service":{"request":["$base"],"download":["$base"],"upload":["$base"]}}""", extra: String = "") {
        // With domains null no customData is written, so the record has no domain list at all.
        val domain = domains?.let { ""","customData":{"appRuntimeDomain":$it}""" } ?: ""
        File(runtime.dataDir, "applets/demo/applet.json").writeText(
            """{"name":"Demo","version":"1.0.0","sequence":1,"codeId":"demo","groupId":"demo-group"$domain$extra}"""
        )
        runtime.launch()
    }

    /** Calls an API without waiting; answer(id) waits for its result. */
    private fun call(id: Int, event: String, params: String) {
        // The id links this call to its later invokeCallbackHandler script.
        runtime.bridge.invokeHandler(event, params, id)
    }

    private fun answer(id: Int): JSONObject {
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        // It waits until a recorded script carries this id's callback, then parses the JSON
        // between the prefix and the last ")".
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains(prefix) } }
        return JSONObject(RecordingWebView.scripts.first { it.contains(prefix) }.substringAfter(prefix).substringBeforeLast(")"))
    }

    @Test
    fun getsAndPostsJson() {
        launch()
        val get = runtime.invoke("request", """{"url":"$base/get?a=1","taskId":"t1"}""")
        assertEquals(200, get.getInt("statusCode"))
        assertEquals("GET", JSONObject(get.getString("data")).getString("method"))
        assertEquals("a=1", JSONObject(get.getString("data")).getString("query"))
        assertEquals("yes", get.getJSONObject("header").getString("Echo"))
        // The profile reports the port that the request actually connected to.
        assertEquals(server.address.port, get.getJSONObject("profile").getInt("port"))

        val post = runtime.invoke(
            "request", """{"url":"$base/post","method":"POST","data":"{\"k\":\"v\"}","header":{"content-type":"application/json"}}"""
        )
        val echo = JSONObject(post.getString("data"))
        assertEquals("POST", echo.getString("method"))
        assertEquals("application/json", echo.getString("type"))
        assertEquals("v", JSONObject(echo.getString("body")).getString("k"))
    }

    @Test
    fun postsWithTheCallersContentType() {
        launch()
        val post = runtime.invoke(
            "request", """{"url":"$base/post","method":"POST","data":"a=1","header":{"Content-Type":"application/x-www-form-urlencoded"}}"""
        )
        assertEquals("application/x-www-form-urlencoded", JSONObject(post.getString("data")).getString("type"))
    }

    @Test
    fun handsAGzippedResponseOnInChunksOfItsContent() {
        launch()
        val answer = runtime.invoke("request", """{"url":"$base/gzip","taskId":"t2","enableChunked":true}""")
        assertEquals(answer.toString(), 200, answer.getInt("statusCode"))
        val chunks = runtime.serviceEvents("onTaskChunkReceived").map { JSONObject(it) }.filter { it.has("data") }
        assertTrue(chunks.isNotEmpty())
        // Each chunk's data is a list such as "[120, 120]"; all values must be 120, so the chunks
        // carry the decompressed content, not the gzip bytes.
        chunks.forEach { assertTrue(it.toString(), it.getString("data").removeSurrounding("[", "]").split(", ").all { b -> b == "120" }) }
    }

    @Test
    fun refusesADomainOutOfTheList() {
        launch()
        val other = "http://localhost:${server.address.port}/get"
        assertEquals("request:fail url not in domain list", runtime.invoke("request", """{"url":"$other"}""").getString("errMsg"))
        assertEquals("downloadFile:fail url not in domain list", runtime.invoke("downloadFile", """{"url":"$other"}""").getString("errMsg"))
    }

    @Test
    fun refusesAHostInAnyCaseOnAWildcardBlacklist() {
        launch("""{"service":{"request":["$base"]},"blacklist":{"domains":["http://*.example.com"]}}""")
        // The uppercase host still matches the lowercase wildcard pattern, so the blacklist match
        // ignores case.
        assertEquals("request:fail url in blacklist", runtime.invoke("request", """{"url":"http://API.EXAMPLE.COM/get"}""").getString("errMsg"))
    }

    @Test
    fun refusesEveryDomainWhenTheRecordHasNoList() {
        launch(domains = null)
        // Without a list in the record, even the server's own base URL is refused.
        assertEquals("request:fail url not in domain list", runtime.invoke("request", """{"url":"$base/get"}""").getString("errMsg"))
    }

    @Test
    fun downloadsToATempFileWithProgress() {
        launch()
        val result = runtime.invoke("downloadFile", """{"url":"$base/file.txt","taskId":"d1"}""")
        assertEquals(200, result.getInt("statusCode"))
        val path = result.getString("tempFilePath")
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".txt"))
        val dir = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite
        assertEquals(100_000L, File(dir, path.removePrefix("finfile://")).length())
        // The last progress event must report 100 percent of the 100,000 bytes expected.
        val last = JSONObject(runtime.serviceEvents("onTaskProgressUpdate").last())
        assertEquals("d1", last.getString("taskId"))
        assertEquals(100, last.getInt("progress"))
        assertEquals(100_000, last.getInt("totalBytesExpectedToWrite"))
    }

    @Test
    fun downloadsToAUsrPathOnlyInsideTheUsrDir() {
        launch()
        val saved = runtime.invoke("downloadFile", """{"url":"$base/file.txt","filePath":"finfile://usr/a/b.txt"}""")
        assertEquals("finfile://usr/a/b.txt", saved.getString("filePath"))
        val dir = AppletUsrDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite
        assertEquals(100_000L, File(dir, "a/b.txt").length())
        // A tmp_ target is refused with a permission message.
        assertEquals(
            "downloadFile:fail permission denied, open finfile://tmp_x.txt",
            runtime.invoke("downloadFile", """{"url":"$base/file.txt","filePath":"finfile://tmp_x.txt"}""").getString("errMsg")
        )
        // A path that uses .. to climb out of usr fails without detail.
        assertEquals("downloadFile:fail", runtime.invoke("downloadFile", """{"url":"$base/file.txt","filePath":"finfile://usr/../x.txt"}""").getString("errMsg"))
    }

    /** A file of the usr dir, as an applet writes it. */
    private fun usrFile(): String {
        File(AppletUsrDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite, "a.txt").writeText("hello upload")
        return "finfile://usr/a.txt"
    }

    @Test
    fun uploadsAFileWithItsFormFields() {
        launch()
        val result = runtime.invoke("uploadFile", """{"url":"$base/upload","filePath":"${usrFile()}","name":"file","formData":{"k":"v"}}""")
        assertEquals(200, result.getInt("statusCode"))
        val echo = JSONObject(result.getString("data"))
        assertEquals("POST", echo.getString("method"))
        assertTrue(echo.getString("type").startsWith("multipart/form-data"))
        val body = echo.getString("body")
        assertTrue(body, body.contains("name=\"file\"; filename=\"a.txt\"") && body.contains("hello upload"))
        assertTrue(body, body.contains("name=\"k\"") && body.contains("\r\nv\r\n"))
    }

    @Test
    fun abortsARequestADownloadAndAnUpload() {
        launch()
        call(1001, "request", """{"url":"$base/slow","taskId":"r1"}""")
        call(1002, "downloadFile", """{"url":"$base/slow","taskId":"d1"}""")
        call(1005, "uploadFile", """{"url":"$base/slow","filePath":"${usrFile()}","name":"file","taskId":"u1"}""")
        // The pause lets all three requests reach the server and block on /slow before the aborts
        // are sent.
        Thread.sleep(200)
        call(1003, "taskAbort", """{"type":"request","taskId":"r1"}""")
        call(1004, "taskAbort", """{"type":"downloadFile","taskId":"d1"}""")
        call(1006, "taskAbort", """{"type":"uploadFile","taskId":"u1"}""")
        // Each aborted task answers its own callback id with a fail abort message.
        assertEquals("request:fail abort", answer(1001).getString("errMsg"))
        assertEquals("downloadFile:fail abort", answer(1002).getString("errMsg"))
        assertEquals("uploadFile:fail abort", answer(1005).getString("errMsg"))
    }

    @Test
    fun preFetchesAtLaunchAndAnswersTheFetchedData() {
        // extra is appended inside the record's JSON object, adding preFetchUrl beside the other
        // fields.
        launch(extra = ""","preFetchUrl":"$base/prefetch"""")
        runtime.waitUntil { runtime.serviceEvents("onBackgroundFetchData").isNotEmpty() }
        val event = JSONObject(runtime.serviceEvents("onBackgroundFetchData").single())
        assertEquals("pre", event.getString("fetchType"))
        val data = runtime.invoke("getBackgroundFetchData", """{"fetchType":"pre"}""")
        assertEquals("getBackgroundFetchData:ok", data.getString("errMsg"))
        // The pre-fetch request adds the appid and a timestamp as its query.
        assertTrue(JSONObject(data.getString("fetchedData")).getString("query").startsWith("appid=demo&timestamp="))
        assertEquals("setBackgroundFetchToken:ok", runtime.invoke("setBackgroundFetchToken", """{"token":"tk"}""").getString("errMsg"))
        assertEquals("tk", runtime.invoke("getBackgroundFetchToken").getString("token"))
    }

    @Test
    fun fetchedDataForAnAppletWithoutAHostFails() {
        // No applet with the id "gone" is running, so sending to its bridge reports an error
        // through onError.
        var error: String? = null
        AppletLauncher.sendToServiceJSBridge(RunningAppletManager.RunningApplet(FinAppInfo().apply { appId = "gone" }),
            "onBackgroundFetchData", "{}", 0, object : FinCallback<String> {
                override fun onSuccess(result: String?) = Unit
                override fun onError(code: Int, message: String?) { error = message }
            })
        assertEquals("applet gone not running", error)
    }

    @Test
    fun tellsTheLocalIpAndNetmask() {
        // The wifi and link shadows are set before launch, so the module reads these values.
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("192.168.1.23"))
        })
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            // A /24 prefix is reported as the netmask 255.255.255.0.
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.23"), 24))
        })
        launch()
        val ip = runtime.invoke("getLocalIPAddress")
        assertEquals("192.168.1.23", ip.getString("localip"))
        assertEquals("255.255.255.0", ip.getString("netmask"))
    }
}
