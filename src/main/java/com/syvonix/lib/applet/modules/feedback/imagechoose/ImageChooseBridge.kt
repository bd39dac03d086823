/*
 * Lets a page outside the applet pick album images and answers in the chooseImage shape.
 * chooseImage stores the requested count and starts the system picker through the callback. The
 * host must then pass the result to onActivityResult, which copies the picks into the applet's
 * writable temp dir and reports them as finfile paths with their sizes. maxCount is the state the
 * two calls share.
 */
package com.syvonix.lib.applet.modules.feedback.imagechoose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks album images for a page outside the applet (the feedback form) and answers like the
 * chooseImage API: the images are copied into the applet's temp dir and returned as finfile paths.
 */
class ImageChooseBridge(private val activity: Activity, finContext: FinContext, private val appConfig: AppConfig) {

    private var maxCount = 9

    fun chooseImage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "$event params=$params")
        // A missing count means 9, and anything below 1 becomes 1. Only a count above 1 lets the
        // picker offer multiple selection.
        maxCount = params.optInt("count", 9).coerceAtLeast(1)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        callback.startActivityForResult(intent, REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode != REQUEST_CODE) return
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel()
            return
        }
        val clipData = data.clipData
        // With multiple selection the items arrive in clipData, while a single pick may come only
        // in data.
        val uris = if (clipData != null) {
            (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        val dir = AppletTempDirProvider.createByAppConfig(activity, appConfig).dirForWrite
        val tempFiles = JSONArray()
        val tempFilePaths = JSONArray()
        // Only the first maxCount picks are copied, and a copy that fails is dropped without a
        // report. For example, 12 picks with a count of 9 give at most 9 paths and isOverChoose
        // true.
        uris.take(maxCount).forEach { uri ->
            val file = copyToTemp(uri, dir) ?: return@forEach
            val path = "finfile://${file.name}"
            tempFilePaths.put(path)
            tempFiles.put(JSONObject().put("path", path).put("size", file.length()))
        }
        callback.onSuccess(
            JSONObject()
                .put("tempFilePaths", tempFilePaths)
                .put("tempFiles", tempFiles)
                .put("isOverChoose", uris.size > maxCount)
        )
    }

    private fun copyToTemp(uri: Uri, dir: File): File? {
        return try {
            // The name hashes the uri together with the current nanosecond time, so picking the
            // same image twice gives two files. Every copy is named .jpg whatever its real type.
            val file = File(dir, "tmp_${MD5Utils.md5("$uri${System.nanoTime()}")}.jpg")
            activity.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
            file
        } catch (e: Exception) {
            FLog.e(TAG, "copy $uri failed: ${e.localizedMessage}")
            null
        }
    }

    companion object {
        private const val TAG = "ImageChooseBridge"
        private const val REQUEST_CODE = 3001
    }
}
