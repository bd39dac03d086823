package com.syvonix.lib.applet.rest.model

import android.content.Context
import org.json.JSONObject

/**
 * A failed store API call: errorCode is the HTTP status, errcode and errorMsg the server's error
 * code and message, bodyError the raw error body. A translated error replaces code and message with the SDK's own.
 */
class ApiError(
    val errorCode: Int,
    val errorMsg: String,
    val bodyError: String,
    val errcode: String? = null,
    private val localCode: Int? = null,
    private val localMsg: String? = null,
    private val title: String? = null
) {

    fun getErrorLocalCode(context: Context): Int = localCode ?: errorCode

    fun getErrorMsg(context: Context): String? = localMsg ?: errorMsg.ifBlank { bodyError }

    fun getErrorTitle(context: Context): String = title.orEmpty()

    /** The server's message is kept when it has one; code becomes the SDK's code. */
    fun translateSpecificError(code: Int, msg: String?, context: Context): ApiError =
        ApiError(errorCode, errorMsg, bodyError, errcode, code, errorMsg.ifBlank { msg.orEmpty() }, title)

    /** An error as shown to the user: code, title and message. */
    class LocalError(val errCode: Int, val title: String, val message: String)

    companion object {
        /** Code of failures without a more specific one. */
        private const val UNKNOWN_CODE = 9000

        @JvmStatic
        fun <T> convert(response: retrofit2.Response<ApiResponse<T>>): ApiError =
            fromBody(response.code(), response.errorBody()?.string())

        @JvmStatic
        fun convert(response: okhttp3.Response): ApiError =
            fromBody(response.code, response.body?.string())

        private fun fromBody(code: Int, body: String?): ApiError {
            val json = try {
                JSONObject(body.orEmpty())
            } catch (e: Exception) {
                null
            }
            val msg = json?.optString("errMsg")?.ifBlank { json.optString("error") }.orEmpty()
            return ApiError(code, msg, body.orEmpty(), json?.optString("errcode"))
        }

        /** A server errcode as the user's error: numeric codes are kept, others are unknown. */
        @JvmStatic
        fun getError(context: Context, errcode: String?): LocalError =
            LocalError(errcode?.toIntOrNull() ?: UNKNOWN_CODE, "", errcode.orEmpty())

        /** The title belonging to an error code, when the SDK has one. */
        @JvmStatic
        fun getTitleError(code: Int): LocalError? = null

        /** A download failure reported by the SDK itself, with its code and message. */
        @JvmStatic
        fun withError(failureInfo: String?, code: Int): ApiError =
            ApiError(code, failureInfo.orEmpty(), "", null, code, failureInfo)
    }
}
