package com.syvonix.lib.applet.main

import android.os.SystemClock
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.subpackage.PackageManager2
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * What one running applet shares with its APIs: its package manager, web views, HTTP client,
 * domain checker and the start params of the current launch.
 */
class FinContext(private val host: Host) {

    /** The HTTP client of the applet's requests. */
    class OkHttpUtil {
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        fun getClient(): OkHttpClient = okHttpClient

        fun newCall(request: Request): Call = okHttpClient.newCall(request)
    }

    val appConfig: AppConfig get() = host.appConfig

    val finAppInfo: FinAppInfo get() = host.finAppInfo

    @get:JvmName("packageManager")
    val packageManager: PackageManager2 by lazy { PackageManager2(host.activity, host) }

    fun getPackageManager(): PackageManager2 = packageManager

    @get:JvmName("webViewManagerValue")
    private val webViewManager by lazy { WebViewManager(host) }

    fun getWebViewManager(): WebViewManager = webViewManager

    val okHttpUtil by lazy { OkHttpUtil() }

    /** The domains the applet may reach, from the store's record of the applet. */
    val domainChecker: DomainChecker by lazy {
        val runtimeDomain = try {
            (finAppInfo.info?.get("finStoreApp") as? String)?.let {
                gSon.fromJson(it, FinStoreApp::class.java).customData?.appRuntimeDomain
            }
        } catch (e: Exception) {
            null
        }
        DomainChecker(host, runtimeDomain, finAppInfo.appType == "remoteDebug")
    }

    /** The start params of the launch the pages run for; null for a launch without any. */
    var startParams: FinAppInfo.StartParams? = null

    private val launchStart = SystemClock.elapsedRealtime()

    private var launchDuration = 0L

    fun onAppLaunchEnd(isCold: Boolean, pagePath: String, launchSequence: Int?) {
        launchDuration = SystemClock.elapsedRealtime() - launchStart
        FLog.d("FinContext", "launch end cold=$isCold $pagePath $launchSequence in $launchDuration ms")
    }

    fun getAppLaunchDuration(): Long = launchDuration
}
