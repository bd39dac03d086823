package com.syvonix.lib.applet.api.network

/**
 * The uploadFile task owner that taskAbort cancels by taskId.
 */
interface UploadFileHandler {
    fun cancelUpload(taskId: String)
}
