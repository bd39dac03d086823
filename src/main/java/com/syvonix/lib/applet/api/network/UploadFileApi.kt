/*
 * Validates the call and checks the url against the upload domain list. It then builds a multipart
 * body, with the formData fields first and the file part last, and sends it on a copy of the
 * shared OkHttp client that carries the call's timeout. A call with a taskId stays in calls until
 * it ends, so cancelUpload can reach it. OkHttp's answers are posted to the main thread before
 * they reach the callback.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.network.HeaderConverter.toMapHeaders
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * uploadFile: posts one of the applet's files (a finfile:// path) under the part "name", with the
 * applet's formData fields, as multipart/form-data to a url of its upload domain list, and answers
 * the server's status code, headers and text. taskAbort cancels an upload by its taskId.
 */
class UploadFileApi(private val host: Host) : BaseApi(host.activity), UploadFileHandler {

    /**
     * Holds live calls by taskId; each entry is removed on response, on failure or on cancel.
     */
    private val calls = ConcurrentHashMap<String, Call>()

    override fun apis(): Array<String> = arrayOf("uploadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val name = param.optString("name")
        val file = host.appConfig.getLocalFile(host.activity, param.optString("filePath"))
        // A blank url, an empty name, or a path that does not name an existing file fails without
        // a message, before any network work.
        if (url.isBlank() || name.isEmpty() || !file.isFile) {
            callback.onFail()
            return
        }
        val result = host.finContext.domainChecker.checkUpload(url)
        if (!result.isAllowed()) {
            illegalDomain(callback, event, result)
            return
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Each formData value is sent in its string form, so the number 5 goes out as "5".
            param.optJSONObject("formData")?.let { form -> form.keys().forEach { addFormDataPart(it, form.optString(it)) } }
            addFormDataPart(name, file.name, file.asRequestBody())
        }.build()
        val headers = RequestModuleHandler.requestHeaders(host.finAppConfig, host.finAppInfo, param.optJSONObject("header"))
        // A missing, zero or negative timeout falls back to 60000 ms, used alike for connect, read
        // and write.
        val timeout = param.optLong("timeout").takeIf { it > 0 } ?: 60000L
        val call = host.finContext.okHttpUtil.okHttpClient.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
            .newCall(Request.Builder().url(url).headers(headers.toHeaders()).post(body).build())
        val taskId = param.optString("taskId")
        if (taskId.isNotEmpty()) {
            calls[taskId] = call
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(taskId)
                // A call cancelled by cancelUpload or onDestroy fails with "abort"; any other
                // failure passes on its IO message.
                MainThreadHandler.getHandler().post { fail(callback, if (call.isCanceled()) "abort" else e.message.orEmpty()) }
            }

            override fun onResponse(call: Call, response: Response) {
                calls.remove(taskId)
                // use closes the response, and the whole body is read as text into data.
                val answer = response.use {
                    JSONObject().put("statusCode", it.code)
                        .put("header", HeaderConverter.headersToJson(it.headers.toMapHeaders()).header)
                        .put("data", it.body?.string().orEmpty())
                }
                MainThreadHandler.getHandler().post { callback.onSuccess(answer) }
            }
        })
    }

    override fun cancelUpload(taskId: String) {
        calls.remove(taskId)?.cancel()
    }

    override fun onDestroy() {
        calls.values.forEach { it.cancel() }
        calls.clear()
    }
}
