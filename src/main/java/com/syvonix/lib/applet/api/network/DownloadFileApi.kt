/*
 * Bridges the "downloadFile" call to a lazily built DownloadModuleHandler and ties its downloads
 * to this API's lifetime. onDestroy cancels every task, and abortTask lets the task-abort call
 * cancel a single download by its id. Any other event fails with no payload.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class DownloadFileApi(host: Host) : BaseApi(host.activity) {

    private val downloadModuleHandler: DownloadModuleHandler by lazy {
        DownloadModuleHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "downloadFile"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> dispatchDownload(event, param, callback)
            else -> callback.onFail()
        }
    }

    private fun dispatchDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadModuleHandler.downloadFile(event, param, callback)
    }

    override fun onDestroy() {
        downloadModuleHandler.cancelAllTasks()
    }

    fun abortTask(taskId: String) {
        downloadModuleHandler.cancelTask(taskId)
    }

}
