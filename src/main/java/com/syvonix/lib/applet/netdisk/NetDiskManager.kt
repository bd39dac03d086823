/*
 * Uploads files to the store's net-disk service through the API from ApiClientHolder, and submits
 * feedback. Results come back through callbacks rather than return values. uploadFile picks the
 * upload path from the slice size in finStoreConfig.netDiskUploadSliceSize. A file that fits in
 * one slice goes up in a single request. A larger file is sent slice by slice under one random
 * origin id, and each next slice starts only from the previous slice's success callback.
 * compatUploadFile wraps uploadFile, retries through uploadFileOld when the error text equals
 * ERROR_404, and maps either result to an UploadResponse id.
 */
package com.syvonix.lib.applet.netdisk

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.store.api.ApiClientHolder
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.min

class NetDiskManager private constructor() {

    /**
     * Ceiling division of bytes by slice size, using BigDecimal at scale 0 with ROUND_UP. For
     * example, 2,500,000 bytes at 1,048,576 per slice is 2.38, which rounds up to 3. A zero-byte
     * file gives 0.
     */
    private fun calculationSliceCount(fileSize: Long, size: Int): Int {
        val totalCount = BigDecimal(fileSize).divide(BigDecimal(size), 0, BigDecimal.ROUND_UP).toInt()
        return totalCount
    }

    /**
     * Clamps a Long to Int.MAX_VALUE so a large remaining-byte count cannot wrap when it sizes the
     * slice buffer. The caller also takes the min with the slice size, so the buffer never exceeds
     * one slice.
     */
    private fun toIntSafety(longType: Long): Int {
        return if (longType > Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            longType.toInt()
        }
    }

    companion object {

        /**
         * Sentinel text for an HTTP 404 from the new upload endpoint. compatUploadFile compares
         * error messages against it to decide whether to fall back to the older upload call.
         */
        private const val ERROR_404 = "URL Not Found 404"

        /**
         * Equals 1024 * 1024 bytes.
         */
        const val UPLOAD_SLICE_SIZE_DEFAULT = 1048576//1M

        /**
         * Shared instance, built on first access under a lock. The constructor is private, so
         * callers must go through this.
         */
        @JvmStatic
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetDiskManager()
        }
    }

    /**
     * Returns "" for null or empty input.
     */
    internal fun getPathId(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        // Matches a final path segment of exactly 24 or 16 characters, with no slash or question
        // mark, followed by a query string or the end. For example, "/files/abcdefghijklmnop?x=1"
        // yields "abcdefghijklmnop". With no match, the whole path comes back unchanged.
        val reg = Regex(".*\\/([^/?]{24}|[^/?]{16})(\\?.*|$)")
        val result = reg.find(path)

        return result?.groupValues?.get(1) ?: path

    }

    /**
     * 不分片上传文件
     */
    private fun uploadFileUsingOnePiece(context: Context, finStoreConfig: FinStoreConfig, originId: String, file: File, callback: FinCallback<NetDiskUploadResponse>) {
        // The store config travels as a JSON string with every request. Here the whole file is one
        // part named "file", sent as slice 1 of 1 under originId.
        val config = gSon.toJson(finStoreConfig)
        val requestBody = RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file)
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        val apiStore = ApiClientHolder.getAppStoreApi()
        apiStore.uploadFile(config, 1, 1, originId, file = part)
            .enqueue(object :
                Callback<ApiResponse<NetDiskUploadResponse>> {
                override fun onFailure(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    t: Throwable
                ) {
                    FLog.d(
                        "RestUtil",
                        "request onFailure:" + t.message
                    )
                    // A transport failure, with no HTTP response at all, is reported as code 12000
                    // with a localized network-error message instead of the throwable's text.
                    callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                }

                override fun onResponse(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    response: Response<ApiResponse<NetDiskUploadResponse>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<NetDiskUploadResponse>
                        // An HTTP success is not enough: the body must also pass isOk and carry
                        // data. Otherwise its errcode is mapped through ApiError.getError.
                        if (body.isOk() && body.data != null) {
                            callback.onSuccess(body.data)
                        } else {
                            val apiError = ApiError.getError(context, body.errcode)
                            callback.onError(apiError.errCode, apiError.message)
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert<NetDiskUploadResponse>(response)
                        (if (error.errorMsg.isBlank())
                            error.bodyError else error.errorMsg).let {
                            Throwable(it)
                        }
                        // A 404 is reported with the ERROR_404 text instead of a localized
                        // message, because compatUploadFile recognizes the missing endpoint by
                        // that exact string.
                        if (error.errorCode == 404) {
                            callback.onError(404, ERROR_404)
                            return
                        }
                        callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                    }
                }
            })
    }

    /**
     * 分片上传文件
     */
    private fun uploadFileUsingSlice(context: Context, finStoreConfig: FinStoreConfig, count: Int, size: Int, index: Int, originId: String, file: File, callback: FinCallback<NetDiskUploadResponse>) {
        val length = file.length()
        // Slices are numbered from 1, so a slice starts at byte (index - 1) * size. The multiply
        // is done in Long so offsets past the Int range do not overflow.
        val skipIndex = (index - 1).toLong() * size
        val fisx = FileInputStream(file)
        // Every slice is full length except the last, which holds only the remaining bytes. For
        // example, with 2,500,000 bytes and 1,048,576-byte slices, slice 3 starts at 2,097,152 and
        // is 402,848 bytes long.
        val bytes = ByteArray(min(toIntSafety((length - skipIndex)), size))
        // The file is reopened for each slice and closed by use after the skip and read.
        fisx.use {
            it.skip(skipIndex)
            it.read(bytes)
        }
        val config = gSon.toJson(finStoreConfig)
        val requestBody = RequestBody.create("application/octet-stream".toMediaTypeOrNull(), bytes)
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)

        val apiStore = ApiClientHolder.getAppStoreApi()
        // count, index and the shared originId let the server tie the slices of one upload
        // together.
        apiStore.uploadFile(config, count, index, originId, file = part)
            .enqueue(object :
                Callback<ApiResponse<NetDiskUploadResponse>> {
                override fun onResponse(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    response: Response<ApiResponse<NetDiskUploadResponse>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<NetDiskUploadResponse>
                        if (body.isOk() && body.data != null) {
                            // Slices go strictly in order, and only the last slice's response
                            // reaches onSuccess. Any failure ends the chain through onError, and
                            // earlier slices are not resent.
                            if (index < count) { //循环分段上传
                                uploadFileUsingSlice(context, finStoreConfig, count, size, index + 1, originId, file, callback)
                            } else {
                                callback.onSuccess(body.data)
                            }
                        } else {
                            val apiError = ApiError.getError(context, body.errcode)
                            callback.onError(apiError.errCode, apiError.message)
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert<NetDiskUploadResponse>(response)
                        (if (error.errorMsg.isBlank())
                            error.bodyError else error.errorMsg).let {
                            Throwable(it)
                        }
                        // Uses the same 404 mapping as the single-request path, so a 404 on any
                        // slice triggers compatUploadFile's fallback.
                        if (error.errorCode == 404) {
                            callback.onError(404, ERROR_404)
                            return
                        }
                        callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:" + t.message)
                    callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                }
            })
    }

    fun compatUploadFile(context: Context, finStoreConfig: FinStoreConfig, file: File, callback: FinCallback<UploadResponse>) {
        uploadFile(context, finStoreConfig, file, object : FinSimpleCallback<NetDiskUploadResponse>() {
            override fun onError(code: Int, error: String?) {
                // Falls back only when the error text equals ERROR_404. Every other error goes to
                // the caller unchanged.
                if (error == ERROR_404) {
                    val config = gSon.toJson(finStoreConfig)
                    val requestBody = RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file)
                    // The older endpoint takes the whole file in one request under the part name
                    // "uploadFile", with no slice count, index or origin id.
                    val part = MultipartBody.Part.createFormData("uploadFile", file.name, requestBody)
                    val apiStore = ApiClientHolder.getAppStoreApi()
                    apiStore.uploadFileOld(config, file = part)
                        .enqueue(object : Callback<ApiResponse<NetDiskOldUploadResponse>> {
                            override fun onFailure(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                t: Throwable
                            ) {
                                FLog.d(
                                    "RestUtil",
                                    "request onFailure:" + t.message
                                )
                                callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                            }

                            override fun onResponse(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                response: Response<ApiResponse<NetDiskOldUploadResponse>>
                            ) {
                                if (response.isSuccessful) {
                                    val body = response.body() as ApiResponse<NetDiskOldUploadResponse>
                                    if (body.isOk() && body.data != null) {
                                        // The older reply carries the id directly as resourceID,
                                        // so no path parsing is needed.
                                        callback.onSuccess(UploadResponse(body.data?.resourceID!!))
                                    } else {
                                        val apiError = ApiError.getError(context, body.errcode)
                                        callback.onError(apiError.errCode, apiError.message)
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val error = ApiError.convert<NetDiskOldUploadResponse>(response)
                                    (if (error.errorMsg.isBlank())
                                        error.bodyError else error.errorMsg).let {
                                        Throwable(it)
                                    }
                                    // There is no 404 special case here: a 404 from the old
                                    // endpoint is reported through the localized code and message.
                                    callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                                }
                            }

                        })
                } else {
                    callback.onError(code, error)
                }
            }

            override fun onSuccess(data: NetDiskUploadResponse) {
                // The new endpoint returns a path, and getPathId pulls the 16- or 24-character id
                // out of it.
                callback.onSuccess(UploadResponse(getPathId(data.path)))
            }
        })
    }

    /**
     * Reports through plain lambdas: onSuccess takes nothing, and onError receives a message
     * string but no code.
     */
    fun submitFeedback(finStoreConfig: FinStoreConfig, feedbackReq: FeedbackReq, onSuccess: () -> Unit, onError: (error: String) -> Unit) {
        val config = gSon.toJson(finStoreConfig)
        val apiStore = ApiClientHolder.getAppStoreApi()
        apiStore.submitFeedback(config, feedbackReq)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<Any>
                        if (body.isOk()) {
                            onSuccess.invoke()
                        } else {
                            // A rejected body yields its errMsg, or an empty string when errMsg is
                            // null.
                            onError.invoke(body.errMsg.orEmpty())
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert<Any>(response)
                        (if (error.errorMsg.isBlank()) error.bodyError else error.errorMsg).let {
                            // Takes errorMsg, or bodyError when errorMsg is blank. Wrapping it in
                            // a Throwable hands the same text back as localizedMessage, with
                            // "Unexpected exception" used only if that is null.
                            onError.invoke(Throwable(it).localizedMessage ?: "Unexpected exception")
                        }
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<Any>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:" + t.message)
                    onError.invoke(t.localizedMessage ?: "Unexpected exception")
                }
            })
    }

    fun uploadFile(context: Context, finStoreConfig: FinStoreConfig, file: File, callback: FinCallback<NetDiskUploadResponse>) {
        // A fresh random origin id per call groups this upload's slices, so two uploads of the
        // same file never share an id.
        val originID = UUID.randomUUID().toString()
        val fileSize = file.length()

        val size = finStoreConfig.netDiskUploadSliceSize
        val count = calculationSliceCount(fileSize, size)

        // count is 0 for an empty file and 1 for any file up to one slice long, and both take the
        // single-request path.
        if (count <= 1) {
            uploadFileUsingOnePiece(context, finStoreConfig, originID, file, callback)
        } else {
            val index = 1
            uploadFileUsingSlice(context, finStoreConfig, count, size, index, originID, file, callback)
        }
    }

}
