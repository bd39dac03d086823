/*
 * Fetches background data for applets over HTTP, stores each result in that applet's store, and
 * pushes it to the applet's service JS bridge as an onBackgroundFetchData event. A pre-fetch runs
 * once for a launching host. startPeriodicFetch schedules a repeating task that walks the
 * latest-used copy of each stored applet and fetches only once its hour interval has passed. Both
 * paths go through executeFetchData, which builds the query string and enqueues an OkHttp call.
 * FetchResponseCallback saves a successful body and hands it to PreFetchCallback or
 * AppletFetchCallback, which forward it to the applet.
 */
package com.syvonix.lib.applet.backgroundfetch

import android.app.Application
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.PeriodicTaskScheduler
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class BackgroundFetchInitializer {

    // 初始化为：懒汉式
    private val okHttpClientLazy = lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(isDebugMode)
            .sslSocketCompat()
            .build()
    }

    private val okHttpClient: OkHttpClient
        get() = okHttpClientLazy.value

    /**
     * Inside the applet process the flag comes from FinAppEnv; elsewhere from FinAppClient,
     * falling back to false while that config is still null.
     */
    private val isDebugMode: Boolean
        get() = if (FinAppEnv.isAppletProcess()) {
            FinAppEnv.finAppConfig.isDebugMode
        } else {
            FinAppClient.finAppConfig?.isDebugMode ?: false
        }

    /**
     * Passes the host's FinAppInfo so that start parameters reach the query, and ties the callback
     * to the host's activity so that results can be delivered to the page that launched.
     */
    fun executeGetPreFetchData(host: Host) {
        val activity: FragmentActivity = host.activity
        val finAppInfo: FinAppInfo = host.finAppInfo
        val apiUrl = finAppInfo.preFetchUrl
        val prefix = finAppInfo.finStoreConfig.apiServer
        val appId = finAppInfo.appId
        val userId = host.finAppConfig.userId

        FLog.d(TAG, "executeGetPreFetchData: apiUrl: $prefix ; appId: $appId ; userId: $userId")
        executeFetchData(
            apiUrl,
            FETCH_TYPE_PRE,
            prefix,
            appId,
            userId,
            activity.application,
            finAppInfo,
            PreFetchCallback(activity, finAppInfo, host)
        )
    }

    /**
     * period is in hours, as canGetPeriodicFetchData compares it against elapsed milliseconds
     * divided into 3600000 steps; zero turns periodic fetching off entirely.
     */
    fun startPeriodicFetch(period: Int, application: Application) {
        if (period == 0) {
            return
        }

        // 开启周期执行的任务
        PeriodicTaskScheduler.schedule(
            { l, dispose ->
                val usedApplets = getUsedApplets(application)
                FLog.d(TAG, "executeGetPeriodicFetchDataTask: $l ; usedApplets = ${usedApplets.size}")
                for (applet in usedApplets) {
                    val fetchUrl = applet.backgroundFetchUrl
                    // Applets without an http or https background URL are skipped here, before
                    // their store is opened for the interval check.
                    if (URLUtil.isNetworkUrl(fetchUrl)) {
                        val apiUrl = applet.apiUrl
                        val appId = applet.id
                        // The user id can be null when the client config is absent, and the store
                        // is then opened with null.
                        val userId = FinAppClient.finAppConfig?.userId
                        if (canGetPeriodicFetchData(applet, application, period)) {
                            FLog.d(
                                TAG,
                                "executeGetPeriodicFetchDataTask: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
                            )
                            // No FinAppInfo is passed, so periodic requests carry only appid,
                            // token and timestamp, never the start parameters.
                            executeFetchData(
                                fetchUrl,
                                FETCH_TYPE_PERIODIC,
                                apiUrl,
                                appId,
                                userId,
                                application,
                                null,
                                AppletFetchCallback(appId)
                            )
                        }
                    }
                }
            },
            0,
            600000
        )
    }

    private fun executeFetchData(
        url: String?,
        type: String,
        prefix: String,
        appId: String,
        userId: String?,
        application: Application,
        finAppInfo: FinAppInfo?,
        callback: FinCallback<BackgroundFetchData>
    ) {
        FLog.d(TAG, "executeFetchData: $url ; $type ; $appId ; $prefix")
        // Any exception from opening the store, reading the token or building the request is
        // logged and swallowed, and the callback is not called.
        try {
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }

            val backgroundFetchStore =
                StoreManager.init(application)
                    .openAppletStore(prefix, appId, userId)
            // 获取本地存储token
            val token = backgroundFetchStore.getById("token")?.token
            // If OkHttp cannot parse the URL, urlBuilder is null, every parameter step is skipped,
            // and toString turns the null into the text "null". The request builder then rejects
            // that text, and the catch below logs it.
            val urlBuilder = url!!.toHttpUrlOrNull()?.newBuilder()
            urlBuilder?.addQueryParameter("appid", appId) // 添加appid
            if (!token.isNullOrEmpty()) {
                urlBuilder?.addQueryParameter("token", token) // 添加token
            }
            // 时间戳
            urlBuilder?.addQueryParameter("timestamp", System.currentTimeMillis().toString())

            // Only pre-fetches add the launch context; null or empty values are left out rather
            // than sent as blank parameters.
            if (type == FETCH_TYPE_PRE) {
                val path = finAppInfo?.startParams?.pageURL
                val launchParams = finAppInfo?.startParams?.launchParams
                val scene = finAppInfo?.startParams?.scene
                val customMiniAppVersion = finAppInfo?.appVersion
                if (!path.isNullOrEmpty()) {
                    urlBuilder?.addQueryParameter("path", path)
                }
                if (!launchParams.isNullOrEmpty()) {
                    urlBuilder?.addQueryParameter("query", launchParams)
                }
                if (!scene.isNullOrEmpty()) {
                    urlBuilder?.addQueryParameter("scene", scene)
                }
                if (!customMiniAppVersion.isNullOrEmpty()) {
                    urlBuilder?.addQueryParameter("customMiniprogramVersion", customMiniAppVersion)
                }
            }

            val fetchUrl = urlBuilder?.build().toString()
            requestFetchData(fetchUrl, type, backgroundFetchStore, callback)
        } catch (e: Exception) {
            FLog.e(TAG, "executeGetPreFetchData: ", e)
        }
    }

    /**
     * The first check for an applet only saves an empty "periodic" record and returns false, so
     * its first periodic fetch waits for a later run. Example: intervalHours = 2 gives 7,200,000
     * ms; a record stamped one hour ago yields false, and one stamped three hours ago yields true.
     */
    private fun canGetPeriodicFetchData(
        finData: FinApplet,
        application: Application,
        intervalHours: Int
    ): Boolean {
        val prefix = finData.apiUrl
        val appId = finData.id
        val userId = FinAppClient.finAppConfig?.userId
        val backgroundFetchStore =
            StoreManager.init(application)
                .openAppletStore(prefix, appId, userId)

        // The record is looked up by the type string, the same one FetchResponseCallback saves a
        // successful periodic result with.
        val periodicData = backgroundFetchStore.getById(FETCH_TYPE_PERIODIC)
        FLog.d(TAG, "canGetPeriodicFetchData periodicData = ${gSon.toJson(periodicData)}")
        if (periodicData == null) {
            backgroundFetchStore.save(BackgroundFetchData(FETCH_TYPE_PERIODIC))
            return false
        } else {
            if (System.currentTimeMillis() - (periodicData.timeStamp) < intervalHours * 3600000) {
                return false
            }
        }
        return true
    }

    private fun requestFetchData(
        url: String,
        type: String,
        backgroundFetchStore: BackgroundFetchStore,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        val request = Request.Builder()
            .url(url).build()

        // The call runs asynchronously, so the callbacks fire on an OkHttp worker thread, not on
        // the caller's thread.
        okHttpClient.newCall(request).enqueue(FetchResponseCallback(callback, type, backgroundFetchStore))
    }

    /**
     * Groups stored applets by id and keeps the one with the largest timeLastUsed. Example: two
     * records for id A used at 5 and 9 leave the one at 9. A null list yields an empty result.
     */
    private fun getUsedApplets(application: Application): List<FinApplet> {
        val appletList = StoreManager.init(application)
            .appletStore
            .getAll()

        val appletMap = appletList?.groupBy {
            it.id
        }

        return appletMap?.map { entry ->
            if (entry.value.size == 1) {
                entry.value[0]
            } else {
                entry.value.maxByOrNull {
                    it.timeLastUsed
                } ?: entry.value[0]
            }
        } ?: emptyList()
    }

    companion object {
        private const val TAG = "BackgroundFetchInitializer"

        /**
         * 预拉取数据的类型
         */
        private const val FETCH_TYPE_PRE = "pre"

        /**
         * 周期性拉取数据的类型
         */
        private const val FETCH_TYPE_PERIODIC = "periodic"
    }

    /**
     * Bridges OkHttp to FinCallback. Network failures report code 9000 with the exception message,
     * or an empty string when there is none. Non-2xx responses are neither saved nor reported to
     * the callback.
     */
    internal class FetchResponseCallback(
        private val callback: FinCallback<BackgroundFetchData>?,
        private val type: String,
        private val backgroundFetchStore: BackgroundFetchStore
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            FLog.e(TAG, "requestFetchData onFailure: ", e)
            callback?.onError(9000, e.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read and logged before the status check, so error bodies appear in the
            // log too; string() consumes the body, so it is read only this once.
            val body = response.body?.string()
            FLog.d(TAG, "requestFetchData onResponse: $body")
            if (response.isSuccessful) {
                // The saved record takes its fetchType from the request type, which keeps pre and
                // periodic results apart in the store.
                val backgroundFetchData = BackgroundFetchData(type, fetchedData = body)
                backgroundFetchStore.save(backgroundFetchData)
                callback?.onSuccess(backgroundFetchData)
            }
        }
    }

    /**
     * Delivers a pre-fetch result to the launching host's service bridge. It is skipped if the
     * activity is finishing or destroyed by the time the response arrives, though the data has
     * already been saved.
     */
    class PreFetchCallback(
        private val activity: FragmentActivity,
        private val finAppInfo: FinAppInfo,
        private val host: Host
    ) : FinSimpleCallback<BackgroundFetchData>() {

        override fun onSuccess(result: BackgroundFetchData) {
            super.onSuccess(result)
            if (!activity.isFinishing && !activity.isDestroyed) {
                host.sendToServiceJSBridge(
                    "onBackgroundFetchData",
                    JSONObject()
                        .put("fetchType", result.fetchType)
                        .put("fetchedData", result.fetchedData)
                        .put("timeStamp", result.timeStamp)
                        .put("path", finAppInfo.startParams?.pageURL)
                        .put("query", finAppInfo.startParams?.launchParams)
                        .put("scene", finAppInfo.startParams?.scene)
                        .toString(),
                    0
                )
            }
        }
    }

    class AppletFetchCallback(private val appId: String) :
        FinSimpleCallback<BackgroundFetchData>() {

        override fun onSuccess(result: BackgroundFetchData) {
            super.onSuccess(result)
            // Results for applets that are not running are dropped here, although
            // FetchResponseCallback has already stored them.
            val runningApplet = RunningAppletManager.getRunningApplet(appId)
            if (runningApplet != null) {
                // Start parameters come from the running instance, not the stored applet, so they
                // reflect the current launch.
                val appInfoFromRunning = FinAppClient.appletApiManager
                    .getAppletInfoFromRunning(appId)

                AppletLauncher.Companion.sendToServiceJSBridge(
                    runningApplet,
                    "onBackgroundFetchData",
                    JSONObject()
                        .put("fetchType", result.fetchType)
                        .put("fetchedData", result.fetchedData)
                        .put("timeStamp", result.timeStamp)
                        .put("path", appInfoFromRunning?.startParams?.pageURL)
                        .put("query", appInfoFromRunning?.startParams?.launchParams)
                        .put("scene", appInfoFromRunning?.startParams?.scene)
                        .toString(), 0, FetchDataCallback()
                )
            }
        }
    }

    /**
     * It adds nothing to FinSimpleCallback, so the bridge reply is handled by the base class.
     */
    class FetchDataCallback : FinSimpleCallback<String>()
}
