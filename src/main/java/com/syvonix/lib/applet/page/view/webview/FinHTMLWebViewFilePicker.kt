/*
 * Answers a web view's file-chooser requests with the system's openable-content picker and
 * delivers the picked URIs to the callback that is waiting for them. onShowFileChooser takes the
 * array callback and openFileChooser takes the single-URI callback. Each one answers any earlier
 * pending callback with null, stores the new one and calls pick. The owning activity must pass its
 * results to onActivityResult, which answers both stored callbacks and clears them.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Answers a web page's <input type="file"> with the system's content picker.
 */
class FinHTMLWebViewFilePicker(private val activity: Activity, private val appId: String) {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null

    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // The web view waits for an answer on every callback it hands out, so a callback that is
        // still pending is answered with null before it is replaced.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val accept = fileChooserParams.acceptTypes?.firstOrNull { it.isNotEmpty() }
        val multiple = fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        return pick(accept, multiple)
    }

    fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String) {
        uploadMessage?.onReceiveValue(null)
        uploadMessage = valueCallback
        pick(acceptType, false)
    }

    private fun pick(acceptType: String?, multiple: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (acceptType.isNullOrEmpty()) "*/*" else acceptType)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        return try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
            true
        } catch (e: Exception) {
            // If no activity can show the chooser, the stored callbacks are answered at once as
            // cancelled.
            onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null)
            false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        val uris = if (resultCode == Activity.RESULT_OK && data != null) {
            // A multiple pick arrives in clipData and a single pick may arrive only in data, so
            // clipData is tried first. The legacy callback below gets only the first URI.
            data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data.data?.let { arrayOf(it) }
        } else null
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
        uploadMessage?.onReceiveValue(uris?.firstOrNull())
        uploadMessage = null
    }

    companion object {
        private const val REQUEST_CODE = 0x4655
    }
}
