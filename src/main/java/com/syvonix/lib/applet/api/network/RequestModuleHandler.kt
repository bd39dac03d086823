/*
 * Runs applet HTTP requests on OkHttp, or hands them to a configured delegate handler, and reports
 * results through an ICallback and the service JS bridge. request() decodes any base64 body,
 * checks for a delegate, checks the domain, builds headers and body, then derives a client for the
 * call with its timeout, socket factory, cookie interceptor, chunk listener or metrics as needed.
 * The Call is stored in requests under a task id before it starts, so cancelRequest and cancelAll
 * can reach it, and ResponseCallback removes it when the call ends. Successful results from both
 * paths go through sendResponse, which posts a headers event and then the success to the main
 * thread.
 */
package com.syvonix.lib.applet.api.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.stetho.StethoInterceptor
import com.syvonix.lib.applet.utils.ChunkedResponseListener
import com.syvonix.lib.applet.utils.ChunkedResponseUtils
import com.syvonix.lib.applet.utils.JsonUtils
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.HttpUtils
import com.syvonix.lib.applet.utils.RefererUtils
import java.io.IOException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLPeerUnverifiedException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RequestModuleHandler(private val host: Host) {

    /**
     * Built once, on first use, from the host context's client with 60-second timeouts and a
     * network inspection interceptor; HttpUtils then applies the config, and certificate checks
     * are relaxed when the config asks for it. Config changes made after the first request are not
     * picked up.
     */
    private val okHttpClient by lazy {
        val config = host.finAppConfig
        var builder = host.finContext.okHttpUtil.getClient().newBuilder()
                .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(StethoInterceptor())
        builder = HttpUtils.configure(builder, config, NetWorkAPI.Request)
        if (config.isIgnoreWebviewCertAuth) {
            builder.ignoreCertAuth()
        }
        builder.build()
    }

    /**
     * Every ICallback delivery and headers event is posted through this main-looper handler, so
     * callbacks run on the UI thread whichever thread finished the call.
     */
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * A non-null socketFactory makes the call run synchronously on the calling thread instead of
     * being enqueued; any exception thrown while building the request ends in a plain
     * callback.onFail().
     */
    fun request(event: String, param: JSONObject, callback: ICallback, socketFactory: SocketFactory? = null) {
        try {
            val config = host.finAppConfig
            val finAppInfo = host.finAppInfo
            // A base64 body under this key replaces the string data as the request body.
            val nativeBuffers = param.optJSONArray("__nativeBuffers__")
            val buffers = decodeBuffers(nativeBuffers)

            val delegate = findDelegate(event, config)
            if (delegate != null) {
                if (buffers != null) {
                    // A delegate gets the binary body as a UTF-8 decoded string, because it
                    // receives only the JSON params.
                    param.put("arrayBufferData", String(buffers))
                }
                delegateRequest(delegate, finAppInfo, param, callback)
                return
            }

            val urlStr = param.optString("url")

            val domainCheckResult = host.finContext
                    .domainChecker
                    ?.checkRequest(urlStr)
            // With no domain checker the result is null, which fails with a plain onFail rather
            // than an illegal-domain error.
            if (domainCheckResult == null) {
                callback.onFail()
                return
            }
            if (!domainCheckResult.isAllowed()) {
                illegalDomain(callback, event, domainCheckResult)
                return
            }

            val headerJson = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")
            val headers = requestHeaders(config, finAppInfo, headerJson).toHeaders()
            val builder = Request.Builder()
                    .headers(headers)

            // 默认为get请求
            val method = param.optString("method")
            val taskId = param.optString("taskId")
            // optLong gives 0 when no timeout is set, and 0 keeps the shared client's 60-second
            // timeouts.
            val timeoutL = param.optLong("timeout")
            val enableChunked = param.optBoolean("enableChunked")
            // Profiling stays on unless the caller passes false.
            val enableProfile = param.optBoolean("enableProfile", true)
            val metrics = if (enableProfile) NetworkMetricsListener() else null
            val httpMethod = if (TextUtils.isEmpty(method)) "GET" else method
            if ("GET" == httpMethod) {
                builder.url(urlStr)
                        .get()
            } else {
                var requestBody: RequestBody

                var mediaTypeRequest: MediaType? = null
                var charset: Charset? = null
                // Headers lookup ignores case, and the type defaults to JSON. A charset parameter
                // picks the data encoding: "text/plain; charset=ISO-8859-1" encodes data in
                // ISO-8859-1, while no parameter falls back to UTF-8.
                val contentType = headers.get("Content-Type") ?: "application/json"
                if (!TextUtils.isEmpty(contentType)) {
                    mediaTypeRequest = contentType!!.toMediaTypeOrNull()
                    charset = mediaTypeRequest?.charset()
                }
                if (buffers != null) {
                    // The binary body has no media type of its own; the Content-Type header set
                    // above is still sent.
                    requestBody = RequestBody.create(null, buffers)
                } else {
                    val byteArray = data.toByteArray(charset ?: Charsets.UTF_8)
                    requestBody = RequestBody.create(mediaTypeRequest, byteArray)
                }
                builder.url(urlStr)
                        .apply {
                            // HEAD is matched in any letter case and is sent without the body
                            // built above.
                            if (httpMethod.equals("head", true)) {
                                head()
                            } else {
                                method(httpMethod ?: "", requestBody)
                            }
                        }
            }
            val request = builder.build()
            // newBuilder stays null unless an option needs a derived client, so plain requests
            // reuse the shared or timeout client as is.
            var client = clientWithTimeout(timeoutL)
            var newBuilder = socketFactory?.let {
                client.newBuilder().apply {
                    socketFactory(it)
                }
            }
            val cookieHeader = headers.get("Cookie")
            // The interceptor is added only for a non-empty Cookie header, which is why its !!
            // cannot fail.
            if (!cookieHeader.isNullOrEmpty()) {
                newBuilder = (newBuilder ?: client.newBuilder()).apply {
                    addInterceptor(CookieInterceptor(headers))
                }
            }
            if (enableChunked) {
                newBuilder = (newBuilder ?: client.newBuilder()).apply {
                    ChunkedResponseUtils.addChunkedListener(this, chunkedResponseListener = object : ChunkedResponseListener {
                        override fun onChunk(byteArray: ByteArray?, len: Long, isLast: Boolean) {
                            // Chunks are reported under the caller's raw taskId, which may be
                            // empty.
                            sendChunk(taskId, byteArray, isLast)
                        }
                    })
                }
            }
            if (enableProfile) {
                newBuilder = (newBuilder ?: client.newBuilder()).apply {
                    eventListener(metrics!!)
                    // Each profiled call gets a fresh one-connection pool, so it never shares
                    // pooled connections with other calls.
                    connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
                }
            }
            newBuilder?.let {
                client = it.build()
            }
            val call = client.newCall(request)
            // Without a taskId the current millisecond is used, so two such requests in the same
            // millisecond share a key and the later Call replaces the earlier one.
            val localTaskId =
                    if (taskId != null && taskId.isNotEmpty()) taskId else System.currentTimeMillis()
                        .toString()
            // The call is registered before it starts so a cancel arriving during the request
            // finds it.
            requests[localTaskId] = call
            val callback = ResponseCallback(
                    callback, event, localTaskId, enableProfile, metrics, responseType, taskId, enableChunked
            )
            // With a custom socket factory the call runs synchronously on the current thread
            socketFactory?.run {
                try {
                    // Exceptions other than IOException thrown by execute fall through to the
                    // outer catch and end in onFail().
                    val response = call.execute()
                    callback.onResponse(call, response)
                } catch (e: IOException) {
                    callback.onFailure(call, e)
                }
            } ?: call.enqueue(callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only the first array entry is read, and only when its key is "data" and its base64 is not
     * blank; everything else yields null. Malformed base64 makes Base64.decode throw, which
     * request turns into onFail().
     */
    private fun decodeBuffers(nativeBuffers: JSONArray?): ByteArray? {
        var buffers: ByteArray? = null
        if (nativeBuffers != null && nativeBuffers.length() > 0) {
            val first = nativeBuffers.optJSONObject(0)
            if (first != null) {
                val key = first.optString("key")
                val base64 = first.optString("base64")
                if (key == "data" && !base64.isBlank()) {
                    buffers = Base64.decode(base64, Base64.NO_WRAP)
                }
            }
        }
        return buffers
    }

    /**
     * The handler class is loaded from the config on every call; it is returned only for the
     * "request" event and only when it says it handles the Request API, otherwise null.
     */
    fun findDelegate(
            event: String,
            finAppConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        val iDelegateInterface =
                NetworkRequestHandlerHolder.loadHandler(finAppConfig.netWorkRequestHandlerClass)
        if ("request" == event && iDelegateInterface != null) {
            return if (iDelegateInterface.isAPIDelegated(
                            IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request)
            ) iDelegateInterface else null
        }
        return null
    }

    private fun delegateRequest(
            delegate: IAppletNetWorkRequestHandler,
            finAppInfo: FinAppInfo?,
            param: JSONObject,
            callback: ICallback
    ) {
        val responseType = param.optString("responseType")
        val taskId = param.optString("taskId")
        val enableChunked = param.optBoolean("enableChunked")
        // Delegate results skip the domain check and carry no profile; a failure reports the
        // delegate's message, or an empty one.
        delegate.getRequestResult(
                finAppInfo,
                param,
                object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                    override fun dispatchResult(
                            delegateResult: DelegateResult,
                            statusCode: Int,
                            responseBodyStr: String?,
                            headers: Map<String, List<String>>?,
                            message: String?
                    ) {
                        if (delegateResult === DelegateResult.SUCCESS) {
                            val responseBody = responseBodyStr?.toByteArray(Charsets.UTF_8)
                            val raw = headers ?: emptyMap()
                            sendResponse(statusCode, responseBody, raw, responseType, null, taskId, enableChunked, callback)
                        } else {
                            fail(callback, message ?: "")
                        }
                    }
                },
                object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
                    override fun dispatchChunked(byteArray: ByteArray?, isLastChunk: Boolean) {
                        sendChunk(taskId, byteArray, isLastChunk)
                    }
                }
        )
    }

    /**
     * Chunk bytes are sent in Arrays.toString form, so bytes 1 and 2 become "[1, 2]". A chunk
     * flagged last carries only isLastChunk, and any bytes passed with it are not sent.
     */
    private fun sendChunk(
            taskId: String,
            byteArray: ByteArray?,
            isLastChunk: Boolean
    ) {
        val data = JSONObject()
                .put("taskId", taskId)
        if (byteArray != null && !isLastChunk) {
            val dataArr = Arrays.toString(byteArray)
            data.put("data", dataArr)
        }
        if (isLastChunk) {
            data.put("isLastChunk", true)
        }
        host.sendToServiceJSBridge("onTaskChunkReceived", data.toString(), 0, null)
    }

    /**
     * Builds the success JSON with status, data, optional profile, header and cookies. Large
     * bodies without chunking fail, and with chunking data stays empty because the body was
     * already sent through chunk events.
     */
    private fun sendResponse(
            statusCode: Int,
            responseBody: ByteArray?,
            rawHeaders: Map<String, List<String>>,
            responseType: String?,
            metrics: Map<String, Any?>?,
            taskId: String?,
            enableChunked: Boolean,
            callback: ICallback
    ) {
        try {
            val response = JSONObject()
            response.put("statusCode", statusCode)
            var data = ""
            if (responseBody != null) {
                // 6 MiB is 6,291,456 bytes: a body of 6,291,457 bytes gives just over 6.0 and
                // fails unless enableChunked is set.
                val sizeInMb = responseBody.size / (1024.0 * 1024.0)
                if (sizeInMb > 6 && !enableChunked) {
                    FLog.d(TAG, "request data size : $sizeInMb mb")
                    fail(
                            callback,
                            "The data is too large, please enable chunked download. set enableChunked = true and receive data on 'onChunkReceived' callback"
                    )
                    return
                } else {
                    // "arraybuffer" sends the byte list as text, such as "[72, 105]", and every
                    // other type decodes the bytes as UTF-8.
                    data = if (!enableChunked)
                        when (responseType) {
                            "arraybuffer" -> responseBody.contentToString()
                            "text" -> String(responseBody, Charsets.UTF_8)
                            else -> String(responseBody, Charsets.UTF_8)
                        }
                    else ""
                }
            }
            FLog.d(TAG, "request data length : ${data.length}") //打印返回参数长度
            response.put("data", data)
            metrics?.run {
                response.put("profile", JSONObject(metrics))
            }
            val responseMap = HeaderConverter.headersToJson(rawHeaders)
            val header = responseMap.header
            val cookies = responseMap.cookies
            // Both posts go to the same main-looper queue, so JS receives onTaskHeadersReceived
            // before the callback's onSuccess.
            handler.post {
                val responseData = JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", header)
                        .put("cookies", cookies)
                host.sendToServiceJSBridge("onTaskHeadersReceived", responseData.toString(), 0, null)
            }
            response.put("cookies", cookies)
            response.put("header", header)
            handler.post(SuccessRunnable(callback, response))
        } catch (e: JSONException) {
            handler.post(FailureRunnable(e, callback))
        }
    }

    private class SuccessRunnable(
            private val callback: ICallback,
            private val responseBody: JSONObject
    ) : Runnable {

        override fun run() {
            callback.onSuccess(responseBody)
            FLog.d(TAG, "request onResponse : $responseBody")
        }
    }

    private class FailureRunnable(
            private val e: JSONException,
            private val callback: ICallback
    ) : Runnable {
        override fun run() {
            FLog.e(TAG, "request onResponse : $e")
            callback.onFail()
        }
    }

    /**
     * taskId is the key in requests, possibly a generated one, while rawTaskId is the caller's
     * value used in JS events. The entry is removed whichever way the call ends.
     */
    inner class ResponseCallback(
            private val callback: ICallback,
            private val api: String,
            private val taskId: String,
            private val enableProfile: Boolean,
            private val metrics: NetworkMetricsListener?,
            private val responseType: String?,
            private val rawTaskId: String?,
            private val enableChunked: Boolean
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            handler.post(CallFailureRunnable(e, call))
            requests.remove(taskId)
        }

        override fun onResponse(call: Call, response: Response) {
            FLog.d(TAG, "onResponse start")
            try {
                val statusCode = response.code
                val body = response.body
                // The whole body is read into memory before sendResponse applies its size limit.
                val responseStr = body?.bytes()
                val responseHeader = HeaderConverter.run { response.headers.toMapHeaders() }
                val profileMap =
                        if (enableProfile && metrics != null) metrics.getTimingInfo(host.activity)
                        else null
                sendResponse(
                        statusCode, responseStr, responseHeader, responseType, profileMap, rawTaskId, enableChunked, callback
                )

            } catch (e: Exception) {
                FLog.e(TAG, "onResponse : ${e.localizedMessage}")
                handler.post(CallErrorRunnable(e))
            }
            requests.remove(taskId)
        }

        inner class CallErrorRunnable(
                private val e: Exception
        ) : Runnable {

            override fun run() {
                fail(callback, e.localizedMessage ?: "")
            }
        }


        /**
         * Unknown-host errors are reported first, even for a cancelled call. Otherwise a cancelled
         * call reports "abort", a timeout reports "time out", an unverified SSL peer reports
         * apiFail for this API, and anything else reports the exception message.
         */
        inner class CallFailureRunnable(
                private val e: IOException,
                private val call: Call
        ) : Runnable {

            override fun run() {
                when (e) {
                    is UnknownHostException -> {
                        unknownHost(callback, "request:fail")
                    }

                    else -> if (call.isCanceled()) {
                        fail(callback, "abort")
                    } else {
                        when (e) {
                            is SocketTimeoutException -> fail(callback, "time out")
                            is SSLPeerUnverifiedException -> callback.onFail(apiFail(api, e))
                            else -> fail(callback, e.localizedMessage ?: "")
                        }
                    }
                }
                FLog.e(TAG, "request onFailure : ${e.localizedMessage}")
            }
        }
    }

    /**
     * Only a positive timeout other than 60000 makes a new client: 5000 sets connect, read and
     * write timeouts to 5 s each. A timeout of 0, a negative one or 60000 returns the shared
     * client.
     */
    private fun clientWithTimeout(timeoutMs: Long): OkHttpClient {
        if (timeoutMs > 0 && timeoutMs != 60000L) {
            return okHttpClient
                    .newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build()
        }
        return okHttpClient
    }

    /**
     * Sets the caller's Cookie value on the request it passes down the chain, replacing any Cookie
     * header already on that request.
     */
    private class CookieInterceptor(
            private val cookies: Headers
    ) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val newBuilder = chain.request().newBuilder()
            val cookie = cookies.get("Cookie")
            val request = newBuilder
                    .header("Cookie", cookie!!)
                    .build()
            return chain.proceed(request)
        }
    }

    /**
     * Concurrent because calls are added on the requesting thread and removed from OkHttp callback
     * threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * A cancelled in-flight call still reaches onFailure, which reports "abort" to its callback
     * unless the error is an unknown host.
     */
    fun cancelRequest(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAll() {
        // Every stored call is cancelled before the map is emptied, so each one in flight gets its
        // failure callback.
        requests.values.forEach { request ->
            request.cancel()
        }
        requests.clear()
    }

    companion object {

        private const val TAG = "RequestModuleHandler"

        /**
         * The headers of an applet's request, download or upload: the User-Agent, then the
         * config's headers, then the call's; the applet's Referer unless a header set one.
         */
        fun requestHeaders(config: FinAppConfig, finAppInfo: FinAppInfo, header: JSONObject?): MutableMap<String, String> {
            val headerMap = mutableMapOf("User-Agent" to getUserAgent())
            // Later maps overwrite keys of the same name: a User-Agent in the config replaces the
            // built one, and a header from the call beats both.
            config.header?.let { headerMap.putAll(it) }
            headerMap.putAll(JsonUtils.jsonToMap(header))
            val referer = RefererUtils.getReferer(finAppInfo)
            if (!MapUtils.hasKey(headerMap, "Referer") && referer.isNotEmpty()) {
                headerMap["Referer"] = referer
            }
            return headerMap
        }

        /**
         * Builds a mobile browser-style User-Agent from the OS release, brand and model, such as
         * "Mozilla/5.0 (Linux; Android 13; Brand Model) AppleWebKit/537.36 …".
         */
        fun getUserAgent(): String {
            return StringBuilder("Mozilla/5.0 (Linux; Android ")
                    .append(Build.VERSION.RELEASE)
                    .append("; ")
                    .append(Build.BRAND)
                    .append(' ')
                    .append(Build.MODEL)
                    .append(") AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36")
                    .toString()
        }
    }
}
