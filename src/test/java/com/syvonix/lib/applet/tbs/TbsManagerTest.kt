/*
 * Checks that an X5 core from an earlier download is installed again from the cache while the
 * server's ETag is unchanged. Before init, the rule places a core file on the store server for
 * this ABI and reads its ETag with a HEAD request. It then writes a cached core apk plus a
 * download record holding that url and ETag.
 */
package com.syvonix.lib.applet.tbs

import android.os.Build
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.utils.StorageUtil
import com.tencent.smtt.sdk.QbSdk
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A core downloaded by an earlier start is installed without a new download while the server's ETag is unchanged. */
@RunWith(RobolectricTestRunner::class)
class TbsManagerTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val runtime = AppletRuntime {
        val url = "${it.apiServer}/files/tbs/" + if (Build.CPU_ABI == "arm64-v8a") "arm64-v8a_release.tbs" else "armeabi_release.tbs"
        File(it.dataDir, url.substringAfter("/files/")).apply { parentFile!!.mkdirs() }.writeText("core")
        // A HEAD request gives the same ETag the SDK will see, so the recorded ETag matches the
        // server's.
        val eTag = OkHttpClient().newCall(Request.Builder().url(url).head().build()).execute().use { response -> response.header("ETag") }
        // Its text differs from the served "core", so the check on the installed apk shows which
        // file was used.
        File(StorageUtil.getTbsDir(context), "tbs_core_release.apk").apply { parentFile!!.mkdirs() }.writeText("cached core")
        StorageUtil.getTbsCoreDownloadInfoCacheFile(context).writeText(gSon.toJson(TbsCoreDownloadInfoCache(url, eTag)))
        isUseLocalTbsCore = true
        tbsCoreUrl = "${it.apiServer}/files/tbs/"
    }

    @Test
    fun installsTheCachedCoreWhileItsETagIsUnchanged() {
        runtime.waitUntil { QbSdk.getTbsVersion(context) > 0 }
        assertEquals("cached core", File(StorageUtil.getTbsDir(context), "tbs_core_install.apk").readText())
    }
}
