/*
 * Turns the JSON result of a chooseImage event into a list of local files and reports it through
 * notifySuccess, or through notifyFail when nothing usable arrives. Each tempFiles entry's path is
 * resolved to an absolute local path through the current app config, and each file larger than 10
 * MiB is flagged. Subclasses supply the two notify methods that receive these outcomes.
 */
package com.syvonix.lib.applet.modules.feedback.imagechoose

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

abstract class ChooseImageCallback(
    private val context: Context,
    requestCode: Int
) :
    ICallback {
    override fun getEvent(): Event {
        return Event("chooseImage", JSONObject().toString())
    }

    override fun onSuccess(result: JSONObject?) {
        FLog.d("ChooseImageCallBack", "result = $result")
        result?.let {
            if (it.has("tempFiles")) {
                val array = it.optJSONArray("tempFiles") ?: JSONArray()
                // A missing isOverChoose counts as false; it is passed to notifySuccess unchanged
                // and is separate from each file's own isOver flag.
                val isOver = it.optBoolean("isOverChoose", false)
                val len = array.length()
                val files = mutableListOf<ImageChooseFile>()
                for (i in 0 until len) {
                    // Entries that are not JSON objects are skipped without failing the whole
                    // result.
                    val json = array.optJSONObject(i) ?: continue
                    if (json.has("path")) {
                        // The entry is dropped silently when there is no current context or
                        // config, or when the resolved path is null or empty.
                        FinAppEnv.finContext?.appConfig?.getLocalFileAbsolutePath(
                            context,
                            json.optString("path")
                        )?.let { path ->
                            if (path.isEmpty()) {
                                return@let
                            }
                            val file = File(path)
                            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of
                            // exactly that size is not flagged. A missing file reports length 0,
                            // so it is added unflagged.
                            if (file.length() > 10 * 1024 * 1024) {
                                files.add(ImageChooseFile(file, true))
                            } else {
                                files.add(ImageChooseFile(file, false))
                            }
                        }
                    }
                }
                // Dropping every entry ends in failure with an empty JSON object rather than a
                // success with an empty list.
                if (files.isEmpty()) {
                    onFail()
                } else {
                    notifySuccess(files, isOver)
                }
                return
            }
        }
        // Reached when the result is null or has no tempFiles key.
        onFail()
    }

    /**
     * A null result becomes an empty object, so notifyFail never receives null.
     */
    override fun onFail(result: JSONObject?) {
        notifyFail(result ?: JSONObject())
    }

    override fun onFail() {
        notifyFail(JSONObject())
    }

    override fun onCancel() {

    }

    override fun onCancel(result: JSONObject?) {

    }

    override fun startActivity(intent: Intent?) {

    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {

    }

    abstract fun notifySuccess(files: List<ImageChooseFile>, isOver: Boolean)

    abstract fun notifyFail(result: JSONObject)
}
