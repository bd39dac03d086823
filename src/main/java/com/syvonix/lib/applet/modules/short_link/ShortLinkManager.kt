/*
 * Turns a long link into a short one by posting a signed request to the store's API server and
 * then handing the result back on the main thread. One shared instance keeps track of calls that
 * are still in flight. Each call is added before it is enqueued and is removed once its callback
 * finishes, whether it succeeds or fails. For every enqueued request, exactly one of the caller's
 * two callbacks is posted.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

internal class ShortLinkManager private constructor() {

    companion object {
        private const val API_PATH_REQUEST_SHORT_LINK = "open-api/app/short-chain/generate"

        @JvmStatic
        val instance: ShortLinkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ShortLinkManager() }
    }

    /**
     * Synchronized list of pending calls, because OkHttp callbacks remove entries from background
     * threads.
     */
    private val requests: Vector<Call> = Vector<Call>()

    fun requestShortLink(originLink: String, host: Host, onResponse: (shortLink: String) -> Unit, onFailure: (message: String) -> Unit) {
        val context = host.finContext
        val finStoreConfig: FinStoreConfig = context.finAppInfo.finStoreConfig
        val req = ShortLinkReq(originLink)
        // Signing has to come before serialization, since gSon.toJson(req) below captures the sign
        // field that is set here.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = "${finStoreConfig.apiServer}/api/v1/mop/$API_PATH_REQUEST_SHORT_LINK"
        val requestBuilder = Request.Builder()
                .url(url)
                .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), gSon.toJson(req)))
        val call = context.okHttpUtil.newCall(requestBuilder.build())
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The failure message falls back to "error" when the exception carries none.
                MainThreadHandler.getHandler().post(Runnable { onFailure.invoke(e.localizedMessage ?: "error") })
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes an empty string, which JSONObject rejects, so parsing
                    // falls through to the catch branch.
                    val responseJson = response.body?.string() ?: ""
                    // A missing data object or a missing sUrl key yields an empty string, and that
                    // is reported as a failure below.
                    val sUrl = JSONObject(responseJson).optJSONObject("data")?.optString("sUrl") ?: ""
                    // The server returns a path relative to the API server
                    val shortLink = if (sUrl.isNotEmpty()) "${finStoreConfig.apiServer}${sUrl}" else sUrl
                    MainThreadHandler.getHandler().post(Runnable {
                        if (shortLink.isEmpty()) {
                            onFailure.invoke("error")
                        } else {
                            onResponse.invoke(shortLink)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    MainThreadHandler.getHandler().post(Runnable { onFailure.invoke(e.localizedMessage ?: "error") })
                } finally {
                    // Runs after either branch, so the call leaves the list even when parsing
                    // throws.
                    requests.remove(call)
                }
            }
        })

    }
}
