/*
 * Downloads a file for an applet, either through a delegate handler named in the app config or
 * directly with OkHttp, and reports the outcome through an ICallback. downloadFile checks the
 * target path and picks the temp or user directory. It then either hands off to
 * downloadWithHandler, or builds a per-request client with timeouts, throttled progress events and
 * optional timing metrics, and enqueues a DownloadCallback. In-flight OkHttp calls live in the
 * requests map so cancelTask and cancelAllTasks can stop them, and DownloadCallback removes its
 * entry once it finishes. Header notifications and final results are posted to the main thread,
 * and ResultTask builds the JSON passed to the callback.
 */
package com.syvonix.lib.applet.api.network

import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.stetho.StethoInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.FileUtils
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.HttpUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ProgressCallback
import com.syvonix.lib.applet.utils.ProgressHelper
import com.syvonix.lib.applet.utils.StreamUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

internal class DownloadModuleHandler(private val host: Host) {
    /**
     * Holds in-flight calls keyed by taskId, or by a timestamp string when no taskId is given; it
     * is concurrent because OkHttp callback threads remove entries while cancel calls may run on
     * another thread.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Both providers are created on first use, from the host's activity and app config.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(host.activity, host.appConfig) }
    private val usrDirProvider by lazy { AppletUsrDirProvider.createByAppConfig(host.activity, host.appConfig) }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val appletConfig = host.finAppConfig
        val appletInfo = host.finAppInfo

        val filePath = param.optString("filePath")
        if (!filePath.isNullOrEmpty() && !filePath.startsWith("finfile://usr/")) {
            fail(callback, "permission denied, open $filePath")
            return
        }

        val taskId = param.optString("taskId")

        // Downloads to an explicit filePath are written under the user directory; all others go to
        // the temp directory.
        var tempPath = tempDirProvider.dirForWrite.absolutePath
        if (!filePath.isNullOrEmpty()) {
            tempPath = usrDirProvider.dirForWrite.absolutePath
        }
        if (TextUtils.isEmpty(tempPath)) {
            callback.onFail()
            return
        }

        val delegateHandler = findDelegateHandler(event, appletConfig)

        if (delegateHandler != null) {
            downloadWithHandler(
                delegateHandler, appletInfo, param, callback, taskId, filePath, tempPath
            )
        } else {
            val url = param.optString("url")

            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }

            // optLong yields 0 when the key is absent, so a missing, zero or negative timeout
            // becomes 60000 ms for connect, read and write.
            var timeout: Long = param.optLong("timeout")
            if (timeout <= 0) {
                timeout = 60000L
            }

            if (!URLUtil.isValidUrl(url)) {
                callback.onFail(apiFail(event, "Not a web url(${url})"))
                return
            }

            // Without a domain checker the download is refused outright rather than skipping the
            // check.
            val domainChecker = host.finContext.domainChecker
            if (domainChecker == null) {
                callback.onFail()
                return
            }

            val result = domainChecker.checkDownload(url)
            if (!result.isAllowed()) {
                illegalDomain(callback, event, result)
                return
            }

            val paramsHeader = param.optJSONObject("header")

            val headerMap = RequestModuleHandler.requestHeaders(appletConfig, appletInfo, paramsHeader)

            val profileEnabled = param.optBoolean("enableProfile", true)
            // Metrics are collected unless the caller sets enableProfile to false.
            var networkMetricsListener: NetworkMetricsListener? = null
            if (profileEnabled) {
                networkMetricsListener = NetworkMetricsListener()
            }
            val request = Request.Builder()
                .headers(headerMap.toHeaders())
                .url(url)
                .build()
            val builderOld = host.finContext.okHttpUtil.okHttpClient.newBuilder()
            val builder = ProgressHelper.addProgressListener(builderOld, object : ProgressCallback {
                private var lastUpdate = 0L
                override fun onProgress(currentBytes: Long, contentLength: Long, done: Boolean) {
                    // Throttles progress events to at most one per 200 ms, but the final update
                    // (done) is always sent.
                    if (System.currentTimeMillis() - lastUpdate >= 200 || done) {
                        lastUpdate = System.currentTimeMillis()
                        // Progress is only reported while the call is still registered under
                        // taskId, so a cancelled task stops emitting events; with an empty taskId
                        // the map key is a timestamp, so no progress events are sent.
                        if (requests.containsKey(taskId)) {
                            val progressInfo = buildMap<String, Any> {
                                this["taskId"] = taskId
                                // Integer percentage, e.g. 512 of 2048 bytes gives 25. An unknown
                                // length (-1) gives a negative value that is clamped to 0, and a
                                // zero length is divided by 1 to avoid division by zero.
                                val progress = currentBytes * 100 / (if (contentLength == 0L) 1L else contentLength)
                                this["progress"] = if (progress < 0) 0L else progress
                                this["totalBytesWritten"] = currentBytes
                                this["totalBytesExpectedToWrite"] = if (contentLength < 0) 0L else contentLength
                            }
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                        }
                    }
                }
            })
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(StethoInterceptor())
            // HttpUtils.configure applies the app config's settings for the DownloadFile API to
            // this builder.
            val clientBuilder = HttpUtils.configure(builder, appletConfig, NetWorkAPI.DownloadFile)
            if (appletConfig.isIgnoreWebviewCertAuth) {
                clientBuilder.ignoreCertAuth()
            }

            if (profileEnabled) {
                clientBuilder.eventListener(networkMetricsListener!!)
                // When profiling, the client gets its own pool (one idle connection, kept 5
                // minutes) instead of sharing the base client's pool.
                clientBuilder.connectionPool(ConnectionPool(1, 5L, TimeUnit.MINUTES))
            }
            val call = clientBuilder.build().newCall(request)
            val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
            // Registered before enqueue so cancelTask can find the call as soon as it starts.
            requests[key] = call

            call.enqueue(
                DownloadCallback(
                    callback,
                    event,
                    key,
                    taskId,
                    filePath,
                    tempPath,
                    profileEnabled,
                    networkMetricsListener
                )
            )
        }
    }

    /**
     * Posts the status code, taskId and converted headers to the service JS bridge on the main
     * thread, before the body has been written.
     */
    private fun notifyHeadersReceived(statusCode: Int, headers: ResponseHeaders, taskId: String) {
        MainThreadHandler.getHandler().post(object : Runnable {
            override fun run() {
                val data = JSONObject()
                    .put("statusCode", statusCode)
                    .put("taskId", taskId)
                    .put("header", headers.header)
                    .put("cookies", headers.cookies)
                    .toString()

                host.sendToServiceJSBridge("onTaskHeadersReceived", data, 0, null)
            }
        })
    }

    /**
     * The delegate performs the download and reports a local file; that file is copied into
     * tempPath under the same naming rules as a direct download, then reported through
     * postResultTask.
     */
    private fun downloadWithHandler(
        delegateHandler: IAppletNetWorkRequestHandler,
        appletInfo: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        tempPath: String
    ) {
        delegateHandler.getDownloadFileResult(appletInfo, param,
                object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                    override fun dispatchResult(
                        delegateResult: DelegateResult,
                        statusCode: Int,
                        downloadFilePath: String?,
                        headers: Map<String, List<String>>?,
                        errMsg: String?
                    ) {
                        if (delegateResult == DelegateResult.SUCCESS) {
                            if (downloadFilePath.isNullOrEmpty()) {
                                fail(callback, "downloadFile path is not empty")
                                return
                            }
                            try {
                                val file = File(downloadFilePath)
                                if (!file.exists() || !file.isFile) {
                                    fail(callback, "downloadFile is not exists")
                                    return
                                }

                                // Null headers from the delegate are treated as an empty map.
                                val headersJson = HeaderConverter.headersToJson(headers ?: mutableMapOf())
                                notifyHeadersReceived(statusCode, headersJson, taskId)

                                val extension = FileUtils.getFileExtension(file)
                                val path = buildTempPath(extension, filePath)
                                val tempFile = resolveTargetFile(tempPath, path)
                                // Overwrites any existing file at the target, so repeated
                                // downloads to the same user path replace the earlier file.
                                file.copyTo(tempFile, true)
                                val resultFilePath = resolveFilePath(tempFile, filePath)
                                postResultTask(resultFilePath, statusCode, filePath, null, headersJson, callback)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                fail(callback, e.message ?: "")
                            }
                        } else {
                            fail(callback, errMsg ?: "")
                        }
                    }
                }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            // Delegate progress maps are forwarded unchanged to the JS bridge on the main thread,
            // with no throttling.
            override fun dispatchProgress(progressInfo: Map<String, Any>) {
                MainThreadHandler.getHandler().post(object : Runnable {
                    override fun run() {
                        host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                    }
                })
            }
        })
    }

    private fun postResultTask(
        tempPath: String?,
        statusCode: Int,
        filePath: String,
        profile: Map<String, Any?>?,
        headers: ResponseHeaders,
        callback: ICallback
    ) {
        MainThreadHandler.getHandler().post(ResultTask(tempPath, statusCode, headers, filePath, profile, callback))
    }

    private fun buildTempPath(extension: String, filePath: String): String {
        val uuid = UUID.randomUUID().toString()
        val path = "tmp_" + MD5Utils.md5(uuid) + extension
        return if (filePath.isNotEmpty()) {
            filePath.substringAfter("finfile://usr/", filePath)
        } else {
            path
        }
    }

    /**
     * Resolves path against baseDir and rejects any result whose canonical path is not strictly
     * inside the canonical base. For example, "../x" throws an IOException, and so does a path
     * that resolves to the base itself, because a separator is appended.
     */
    private fun resolveTargetFile(baseDir: String, path: String): File {
        val base = File(baseDir).canonicalFile
        val target = File(baseDir, path)
        if (!target.canonicalPath.startsWith(base.path + File.separator)) {
            throw IOException("permission denied, open $path")
        }
        return target
    }

    private fun resolveFilePath(file: File?, filePath: String): String? {
        return if (file != null && file.exists()) {
            val path = "finfile://${file.name}"
            if (filePath.isNotEmpty()) {
                filePath
            } else {
                path
            }
        } else {
            null
        }
    }

    /**
     * The handler class comes from the app config; it is used only for the "downloadFile" event
     * and only if it declares DownloadFile as delegated.
     */
    private fun findDelegateHandler(event: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerHolder.loadHandler(config.netWorkRequestHandlerClass)

        if (event == "downloadFile"
                && handler != null
                && handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile)) {
            return handler
        }
        return null
    }

    fun cancelTask(taskId: String) {
        val call = requests[taskId]
        // Cancelling makes OkHttp call onFailure with a cancelled call, which FailureTask reports
        // as "abort"; removing the entry also stops further progress events.
        call?.cancel()
        requests.remove(taskId)
    }

    fun cancelAllTasks() {
        // Every registered call is cancelled, then the whole map is cleared.
        requests.values.forEach { it.cancel() }
        requests.clear()
    }

    /**
     * Carries one request's state to OkHttp's callback threads. key is the map entry to remove
     * when done, while taskId is the value echoed to the JS side.
     */
    private inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val key: String,
        private val taskId: String,
        private val filePath: String,
        private val tempPath: String,
        private val profile: Boolean,
        private val networkMetricsListener: NetworkMetricsListener?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            // The failure is reported on the main thread, while the map entry is removed right
            // away on the callback thread.
            MainThreadHandler.getHandler().post(FailureTask(e, call))
            requests.remove(key)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code
            // Headers are converted once and reused for both the early notification and the final
            // result.
            val headers = HeaderConverter.run { headersToJson(response.headers.toMapHeaders()) }

            notifyHeadersReceived(statusCode, headers, taskId)
            var tempFile: File? = null
            var inputStream: InputStream? = null
            var fos: FileOutputStream? = null

            try {
                val extension = HttpUtils.getFileName(response)
                val path = buildTempPath(extension, filePath)
                val file = resolveTargetFile(tempPath, path)
                // Creates intermediate directories for nested user paths such as "a/b.txt".
                file.parentFile?.mkdirs()
                tempFile = file
                inputStream = response.body!!.byteStream()
                fos = FileOutputStream(file)

                val buffer = ByteArray(4 * 1024)
                var length = inputStream.read(buffer)
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while (length >= 0) {
                    fos.write(buffer, 0, length)
                    length = inputStream.read(buffer)
                }
                fos.flush()
            } catch (e: IOException) {
                // Any I/O error, including a path rejected by resolveTargetFile, clears tempFile
                // so the result becomes a failure while the status code and headers are still
                // known.
                tempFile = null
            } finally {
                // Streams and the response body are closed on both the success and the error path.
                StreamUtils.closeQuietly(inputStream, fos)
                response.body?.close()
            }

            // create profile
            var profile: Map<String, Any?>? = null
            if (this.profile && networkMetricsListener != null) {
                // Timing info is read only after the body has been fully consumed.
                profile = networkMetricsListener.getTimingInfo(host.activity)
            }

            val resultFilePath = resolveFilePath(tempFile, filePath)
            postResultTask(resultFilePath, statusCode, filePath, profile, headers, callback)
            // Removed after the result is posted; until then, progress for this taskId may still
            // be sent.
            requests.remove(key)
        }

        /**
         * Checks run in order, so an unknown host is reported before cancellation, and a cancelled
         * call reports "abort" even if its exception is a timeout.
         */
        private inner class FailureTask(private val exception: IOException, private val call: Call) : Runnable {

            override fun run() {
                if (exception is UnknownHostException) {
                    unknownHost(callback, "downloadFile:fail download fail:")
                } else if (call.isCanceled()) {
                    fail(callback, "abort")
                } else if (exception is SocketTimeoutException) {
                    fail(callback, "time out")
                } else if (exception is SSLPeerUnverifiedException) {
                    callback.onFail(apiFail(event, exception))
                } else {
                    fail(callback, exception.message ?: "")
                }
                FLog.e("DownloadModuleHandler", "download onFailure : " + exception.localizedMessage)
            }
        }
    }

    /**
     * Runs on the main thread and turns the final outcome into a callback. A blank path means the
     * file was not written and gives onFail with no details.
     */
    private class ResultTask(
        private val tempPath: String?,
        private val statusCode: Int,
        private val headers: ResponseHeaders,
        private val filePath: String,
        private val profile: Map<String, Any?>?,
        private val callback: ICallback
    ) : Runnable {

        override fun run() {
            if (tempPath.isNullOrBlank()) {
                callback.onFail()
            } else {
                val result = JSONObject()
                try {
                    result.put("statusCode", statusCode)
                    result.put("header", headers.header)
                    result.put("cookies", headers.cookies)
                    if (filePath.isNullOrEmpty()) {
                        result.put("tempFilePath", tempPath)
                    } else {
                        result.put("filePath", filePath)
                    }
                    if (profile != null) {
                        result.put("profile", JSONObject(profile))
                    }
                    callback.onSuccess(result)
                } catch (e: JSONException) {
                    FLog.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                    callback.onFail()
                }
            }
        }
    }
}
