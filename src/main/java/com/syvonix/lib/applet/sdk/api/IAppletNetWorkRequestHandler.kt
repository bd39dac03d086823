/*
 * Declares what a host must provide to take over an applet's request or downloadFile.
 * isAPIDelegated answers per DelegateNetWorkAPI value, and each get…Result method reports its
 * outcome through ResultDispatchCallback, with a second callback for streamed chunks or download
 * progress.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * Host hook that performs an applet's request or downloadFile itself; built by class name with a
 * no-arg constructor.
 */
interface IAppletNetWorkRequestHandler {

    fun isAPIDelegated(api: DelegateNetWorkAPI): Boolean

    /**
     * finAppInfo may be null here, unlike in getDownloadFileResult.
     */
    fun getRequestResult(
        finAppInfo: FinAppInfo?,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        chunkedCallback: ChunkedDispatchCallback
    )

    fun getDownloadFileResult(
        finAppInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    enum class DelegateNetWorkAPI {
        Request,
        DownloadFile
    }

    interface ResultDispatchCallback {
        /**
         * statusCode, result, headers and message all travel in one call, together with SUCCESS or
         * FAILURE.
         */
        fun dispatchResult(
            delegateResult: DelegateResult,
            statusCode: Int,
            result: String?,
            headers: Map<String, List<String>>?,
            message: String?
        )
    }

    interface ChunkedDispatchCallback {
        /**
         * isLastChunk marks the end of the stream; byteArray may be null.
         */
        fun dispatchChunked(byteArray: ByteArray?, isLastChunk: Boolean)
    }

    interface ProgressDispatchCallback {
        fun dispatchProgress(progressInfo: Map<String, Any>)
    }
}
