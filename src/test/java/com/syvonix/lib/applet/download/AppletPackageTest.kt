/*
 * Tests the package side of the SDK under Robolectric: archives downloaded into per-md5
 * directories, the md5 check against the store's value, unpacking into the mini-app source
 * directory, subpackages fetched on demand, clearing applets and batch pre-download. Expected
 * paths are rebuilt with StorageUtil from the first store config's storeName, so each check looks
 * where the SDK writes. The last test drives AppletDownloader directly for a local-interface
 * applet. Its bytes come from PackageWritingHandler, named in the config by class name. The test
 * checks both an md5 failure and the password the handler hands back.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.utils.MD5Utils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Applet packages from the store stand-in: download, md5 check, unpack, subpackages, clear, pre-download. */
@RunWith(RobolectricTestRunner::class)
class AppletPackageTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * A getter, so each use reads the Robolectric application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Throws if FinAppClient has no config or no store list, and first() throws on an empty list.
     */
    private val storeName get() = FinAppClient.finAppConfig!!.finStoreConfigs!!.first().storeName

    /**
     * The archive path is keyed by store, applet id, type release, version 1.0.0 and the md5, so a
     * different md5 gives a different directory.
     */
    private fun archive(md5: String) = File(StorageUtil.getDownloadingAppletDir(context, storeName, "demo", "release", "1.0.0", md5), "demo.zip")

    @Test
    fun downloadsTheAppletAndItsFramework() {
        runtime.launch()
        // The md5 of the zip the store serves from the runtime's data directory; the downloaded
        // copy must have that md5 and sit under the directory named by it.
        val served = FileUtil.getFileMd5(File(runtime.dataDir, "applets/demo/demo.zip"))
        assertEquals(served, FileUtil.getFileMd5(archive(served)))
        val framework = runtime.host.finAppInfo.frameworkVersion
        assertEquals("1.0.0", framework)
        // Framework 1.0.0 counts as downloaded when its page-frame.html is a file under the
        // framework directory.
        assertTrue(File(StorageUtil.getFrameworkDir(context, storeName, framework), "page-frame.html").isFile)
    }

    @Test
    fun rejectsAPackageWhoseMd5IsNotTheStoresWith12018() {
        // Replaces the applet.json the store serves, so the fileMd5 it declares differs from the
        // md5 of the served zip.
        File(runtime.dataDir, "applets/demo/applet.json").writeText(
            """{"name": "Demo", "version": "1.0.0", "sequence": 1, "sourceFile": {"fileMd5": "00000000000000000000000000000000"}}"""
        )
        // Launches without waiting for readiness; the test then polls the loading page until its
        // failure layout shows.
        runtime.launch(ready = false)
        val failure = runtime.host.loadingPage!!.failureLayout
        runtime.waitUntil { failure.visibility == View.VISIBLE }
        // Every child of the failure layout is cast to TextView, so a child of another type throws
        // here; one text must end with the code in parentheses.
        val texts = (0 until (failure as ViewGroup).childCount).map { (failure.getChildAt(it) as TextView).text.toString() }
        assertTrue(texts.toString(), texts.any { it.endsWith("(12018)") })
        // No archive is kept under the directory of the declared md5.
        assertFalse(archive("00000000000000000000000000000000").exists())
    }

    @Test
    fun unpacksThePackageAndRecordsWhatItUnpacked() {
        runtime.launch()
        val info = runtime.host.finAppInfo
        // The unpacked source lives under the store, the framework version and the applet id; both
        // a page and app-service.js must be there.
        val source = StorageUtil.getMiniAppSourceDir(context, storeName, info.frameworkVersion, "demo")
        assertTrue(File(source, "pages/index/index.html").isFile)
        assertTrue(File(source, "app-service.js").isFile)
        // The record of what was unpacked holds the applet's md5 and marks the package as not
        // loaded by subpackages.
        val unzipped = StorageUtil.getUnzippedInfo(context, storeName, info.frameworkVersion, "demo")!!
        assertEquals(info.md5, unzipped.appMd5)
        assertFalse(unzipped.isSubpackagesLoad)
    }

    @Test
    fun downloadsASubpackageWhenOneOfItsPagesIsAskedFor() {
        // Rewrites the served applet as __APP__ plus sub1 before launch.
        writeSubpackagedApplet()
        runtime.launch(ready = false)
        val packages = runtime.host.finContext.packageManager
        // Waits until the framework version is known and the unzipped record of __APP__ exists, so
        // the main package is unpacked before sub1 is asked for.
        runtime.waitUntil { runtime.host.finAppInfo.frameworkVersion != null && File(packages.miniAppSourceDir, "finUnZippedPackInfo___APP__").exists() }
        val source = packages.miniAppSourceDir
        // sub1's page is absent until getPackages fetches it.
        assertFalse(File(source, "sub1/pages/a/a.html").exists())

        var loaded: List<Package>? = null
        // Asking for a page of sub1 answers every package that page needs, with the main package
        // listed first.
        packages.getPackages("sub1/pages/a/a", object : FinSimpleCallback<List<Package>>() {
            override fun onSuccess(result: List<Package>) {
                loaded = result
            }
        })
        runtime.waitUntil { loaded != null }
        assertEquals(listOf("__APP__", "sub1"), loaded!!.map { it.name })
        // The file written at packages/sub1/sub1/pages/a/a.html ends up at sub1/pages/a/a.html in
        // the source directory, and the subpackage's config is saved beside it as
        // sub1_subPackageConfig.json.
        assertEquals("sub", File(source, "sub1/pages/a/a.html").readText())
        assertTrue(File(source, "sub1_subPackageConfig.json").isFile)
    }

    @Test
    fun clearsTheAppletsFilesAndRecords() {
        runtime.launch()
        // Resolved before clearing, so the same path can be checked afterwards.
        val source = FinAppClient.finAppManager.getAppletSourcePath(context, "demo")!!
        assertTrue(File(source).isDirectory)

        // clearApplets must remove the unpacked source, demo's archive directory and the store's
        // record of demo.
        FinAppClient.finAppManager.clearApplets()

        assertFalse(File(source).exists())
        assertFalse(StorageUtil.getAppletArchiveDir(context, storeName, "demo").exists())
        assertNull(StoreManager.init(context).appletStore.getById("demo"))
    }

    @Test
    fun preDownloadsApplets() {
        var results: List<AppletDownLoadInfo>? = null
        // Pre-downloads without any launch: one applet the store serves and one id it does not
        // know.
        FinAppClient.finAppManager.downloadApplets(context, runtime.apiServer, listOf("demo", "missing"), false,
            object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
                override fun onSuccess(result: List<AppletDownLoadInfo>) {
                    results = result
                }
            })
        runtime.waitUntil { results != null }
        // Results are compared by appId, so their order does not matter; demo succeeds and missing
        // fails.
        assertEquals(mapOf("demo" to true, "missing" to false), results!!.associate { it.appId to it.isSuccess })
        val served = FileUtil.getFileMd5(File(runtime.dataDir, "applets/demo/demo.zip"))
        // The pre-downloaded archive lands at the same per-md5 path a launch uses.
        assertTrue(archive(served).isFile)
    }

    @Test
    fun getsALocalInterfaceSubpackageFromTheHostsHandlerAndChecksItsMd5() {
        // The downloader finds the handler through the class name set on the shared FinAppConfig.
        val config = FinAppClient.finAppConfig!!.apply { localInterfaceAppletHandlerClass = PackageWritingHandler::class.java.name }
        val downloader = AppletDownloader(context, config, config.finStoreConfigs!!.first())
        // Request type LOCAL_INTERFACE makes the package come from the host's handler; the test
        // confirms this because the file holds exactly the handler's CONTENT.
        val applet = FinApplet().apply {
            id = "local"; appletType = "release"; version = "1.0.0"; fileMd5 = "m"
            requestType = IFinAppletRequest.Type.LOCAL_INTERFACE.name
        }
        // Local helper answering either the file or the error code. Each call builds a fresh
        // Package with the given md5 and polls until one of the callbacks has set the result.
        fun download(md5: String): Pair<File?, Int?> {
            var result: Pair<File?, Int?>? = null
            // The URL is never fetched in this test, since the content that arrives is the
            // handler's.
            val pack = Package(md5, "http://local.invalid/sub1.zip", "sub1.zip", null, null, false, "sub1", listOf("sub1/pages/a/a"), "sub1/")
            downloader.downloadPackageFrom(0, false, "1.0.0", applet, pack, object : FinSimpleCallback<File>() {
                override fun onSuccess(file: File) {
                    // The string the handler passed to onSuccess becomes the package's password
                    // before the file is answered.
                    assertEquals("secret", pack.password)
                    result = file to null
                }

                override fun onError(code: Int, error: String?) {
                    result = null to code
                }
            })
            runtime.waitUntil { result != null }
            return result!!
        }
        // An md5 that does not match the handler's written content fails with 12019 and yields no
        // file.
        assertEquals(12019, download("00000000000000000000000000000000").second)
        // With the md5 of CONTENT the check passes, and the file holds exactly what the handler
        // wrote.
        val file = download(MD5Utils.md5(PackageWritingHandler.CONTENT)).first!!
        assertEquals(PackageWritingHandler.CONTENT, file.readText())
    }

    /** demo as an applet of two packages: __APP__ with its index page, sub1 with one page. */
    private fun writeSubpackagedApplet() {
        // Files go under the runtime's data directory at applets/demo, replacing the
        // single-package applet.json.
        val dir = File(runtime.dataDir, "applets/demo")
        dir.resolve("applet.json").writeText(
            """{"name": "Demo", "version": "1.0.0", "sequence": 1, "sourceFile": {"packages": [
              {"name": "__APP__", "root": "", "pages": ["pages/index/index"]},
              {"name": "sub1", "root": "sub1/", "pages": ["sub1/pages/a/a"]}]}}"""
        )
        // Writes under packages/<package name>/, creating parent directories first.
        fun write(path: String, text: String) = dir.resolve("packages/$path").apply { parentFile!!.mkdirs() }.writeText(text)
        write("__APP__/__subPackageConfig.json", """{"links": ["appservice.app.js"]}""")
        // The main package's service script is a copy of the sample applet's app-service.js.
        write("__APP__/appservice.app.js", File(AppletRuntime.SAMPLE, "applets/demo/package/app-service.js").readText())
        write("__APP__/pages/index/index.html", "index")
        write("sub1/__subPackageConfig.json", """{"links": ["appservice.app.js"]}""")
        // sub1's service script is empty; only its page's content is checked.
        write("sub1/appservice.app.js", "")
        // The page sits in the package directory under its root sub1/, which is why the path
        // repeats sub1.
        write("sub1/sub1/pages/a/a.html", "sub")
    }
}

/** The host's handler of local-interface applets: writes a fixed package and answers its password. */
class PackageWritingHandler : ILocalInterfaceAppletHandler {
    /**
     * Writes CONTENT to the given output file and answers secret straight away, whatever the
     * request, applet info or package.
     */
    override fun downloadApplet(
        application: Application, request: IFinAppletRequest, appletInfo: FetchAppletInfo,
        fetchPackage: FetchPackage, outputFile: File, callback: FinCallback<String>
    ) {
        outputFile.writeText(CONTENT)
        callback.onSuccess("secret")
    }

    companion object {
        /**
         * The test computes the expected md5 from this text and compares the downloaded file with
         * it.
         */
        const val CONTENT = "package of sub1"
    }
}
