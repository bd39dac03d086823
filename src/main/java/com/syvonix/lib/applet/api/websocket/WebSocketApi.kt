/*
 * Bridges three socket events onto a WebSocketManager: opening a connection after domain checks,
 * closing one with a validated close code, and sending text or Base64-decoded binary messages.
 * Sockets are addressed by the caller-supplied socketId string. Each manager method returns null
 * on success or an error string, which is passed to fail. The manager is created on the first
 * invoke and released in onDestroy only if it exists.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import okio.ByteString
import okio.ByteString.Companion.toByteString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isWebSocketUrl
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.RefererUtils
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.toList

internal class WebSocketApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "WebSocketModule"
        /**
         * A close code is accepted only if it equals 1000 or falls within 3000..4999 inclusive.
         */
        private const val NORMAL_CLOSE_CODE = 1000
        private const val SPECIAL_CLOSE_MIN_CODE = 3000
        private const val SPECIAL_CLOSE_MAX_CODE = 4999
    }

    private lateinit var webSocketManager: WebSocketManager

    override fun apis(): Array<String> {
        return arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        // Creating the manager here means closeSocket and sendSocketMessage can rely on it
        // existing, since they are reached only through invoke.
        if (!::webSocketManager.isInitialized) {
            webSocketManager = WebSocketManager(host)
        }
        when (event) {
            "createSocketTask" -> createSocket(param, callback)
            "closeSocket" -> closeSocket(param, callback)
            "sendSocketMessage" -> sendSocketMessage(param, callback)
        }
    }

    override fun onDestroy() {
        if (::webSocketManager.isInitialized) {
            webSocketManager.release()
        }
    }

    private fun createSocket(param: JSONObject, callback: ICallback) {
        val checker = host.finContext.domainChecker
        // Without a domain checker no socket is opened at all, and the failure carries no message.
        if (checker == null) {
            callback.onFail()
            return
        }
        val url = param.optString("url")
        // The scheme check runs before the allow-list check, so a url that is not a websocket url
        // is rejected with only the url as detail.
        if (!url.isWebSocketUrl()) {
            illegalDomain(callback, url)
            return
        }
        val checkModel = checker.checkSocket(url)
        if (!checkModel.isAllowed()) {
            illegalDomain(callback, "createSocketTask", checkModel)
            return
        }

        val socketId = param.optString("socketId")
        val header = param.optJSONObject("header") ?: JSONObject()
        val referer = RefererUtils.getReferer(host.finAppInfo)
        // header.put replaces any Referer the caller supplied with the one derived from the applet
        // info.
        if (referer.isNotEmpty()) {
            header.put("Referer", referer)
        }
        val protocols = param.optJSONArray("protocols")
        // Negative intervals clamp to 0 (for example, -1 becomes 0), while 0 itself is kept.
        var pingInterval = param.optLong("pingInterval", 20_000)
        if (pingInterval < 0) {
            pingInterval = 0L
        }
        var timeout = param.optLong("timeout", 60_000)
        // Unlike pingInterval, zero is not kept: both 0 and -5 become the 60_000 default.
        if (timeout <= 0L) {
            timeout = 60_000
        }
        try {
            val res = webSocketManager.connect(
                socketId,
                url,
                header,
                protocols.toList<String>(),
                timeout,
                pingInterval
            )
            if (res == null) {
                callback.onSuccess(null)
            } else {
                fail(callback, res)
            }
        } catch (e: Exception) {
            fail(callback, e.message ?: "")
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val code = param.optInt("code", NORMAL_CLOSE_CODE)
        // Example: 1001 is rejected, while 1000, 3000 and 4999 all pass.
        if (code != NORMAL_CLOSE_CODE && !(code in SPECIAL_CLOSE_MIN_CODE..SPECIAL_CLOSE_MAX_CODE)) {
            fail(
                callback,
                "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999"
            )
            return
        }
        val reason = param.optString("reason")
        val res = webSocketManager.close(socketId, code, reason)
        if (res == null) {
            // The socket is dropped from the manager only after close reports success; when close
            // returns an error string, the socket stays registered.
            webSocketManager.removeSocket(socketId, CloseInfo(code, reason))
            callback.onSuccess(null)
        } else {
            fail(callback, res)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        // A missing isBase64 key reads as false, so data is sent as a text message.
        val res = if (param.optBoolean("isBase64")) {
            val byteArray = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                fail(callback, e.message ?: "")
                // This returns from sendSocketMessage itself, so nothing is sent after a decode
                // failure.
                return
            }
            // The whole decoded array, from offset 0 through its size, becomes one binary message.
            webSocketManager.send(socketId, byteArray.toByteString(0, byteArray.size))
        } else {
            webSocketManager.send(socketId, data)
        }
        if (res == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, res)
        }
    }

}
