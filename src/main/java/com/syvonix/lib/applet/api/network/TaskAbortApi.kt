/*
 * Handles "taskAbort" by cancelling one request, download or upload by task id, through whichever
 * of the three handlers was supplied. type defaults to "request". A missing or empty taskId, an
 * unknown type or a null handler makes the call do nothing, and the callback is never invoked.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class TaskAbortApi(
    context: Context,
    private val requestHandler: NetworkRequestModule?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadFileHandler?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        if (taskId.isNullOrEmpty() || type == null) {
            return
        }
        when (type) {
            "request" -> requestHandler?.cancelRequest(taskId)
            "downloadFile" -> downloadHandler?.abortTask(taskId)
            "uploadFile" -> uploadHandler?.cancelUpload(taskId)
        }
    }

}
