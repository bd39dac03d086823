package com.syvonix.lib.applet.api.media

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.createEasyCameraIntent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startImageEditeActivityForResult
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.withWriteStoragePermissionsCompat
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.async
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The work of ImageModule: choosing images from the album or the camera into the applet's temp
 * dir ("finfile://tmp_..."), previewing, compressing, cropping/editing (ImageEditeActivity) and
 * saving to the album. Activity results come back through onActivityResult with the callback of
 * the call that started the activity.
 */
class ImageModuleHandler(private val host: Host) {

    private val activity = host.activity
    private val appConfig by lazy { host.appConfig }
    /**
     * Lazy, so the app config is read only when a temp or store file is first needed.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(activity, appConfig) }
    private val storeDirProvider by lazy { AppletStoreDirProvider.createByAppConfig(activity, appConfig) }

    /** Whether the images of the running choose call are kept at their original size. */
    private var original = true

    private var dialog: AlertDialog? = null

    /**
     * A null callback returns at once, with no dialog and no activity started.
     */
    fun chooseImage(event: String?, param: JSONObject, callback: ICallback?) {
        callback ?: return
        val sizeType = param.optJSONArray("sizeType")
        // A missing sizeType keeps originals. ["compressed"] sets original to false, and
        // ["original","compressed"] keeps originals.
        original = sizeType == null || sizeType.toList().contains("original")
        // count is not passed to the picker as a limit; it only chooses between single and
        // multiple selection, 1 giving single.
        val count = param.optInt("count", 9)
        // A missing sourceType offers both the album and the camera, and unknown source names are
        // ignored.
        val sources = param.optJSONArray("sourceType")?.toList() ?: listOf(SOURCE_ALBUM, SOURCE_CAMERA)
        val album = SOURCE_ALBUM in sources
        val camera = SOURCE_CAMERA in sources
        when {
            album && camera -> {
                // The dismiss listener also fires after an item is tapped, so this flag tells a
                // pick apart from back or an outside tap, which answers as a cancel.
                var handled = false
                dialog = AlertDialog.Builder(activity)
                    .setItems(arrayOf(activity.getString(R.string.fin_applet_album), activity.getString(R.string.fin_applet_camera))) { _, which ->
                        handled = true
                        // Item 0 is the album and item 1 the camera, in the order of the array
                        // above.
                        if (which == 0) openAlbum(count, callback) else openCamera(event, callback)
                    }
                    .setOnDismissListener { if (!handled) cancelAsFail(callback) }
                    .show()
            }
            album -> openAlbum(count, callback)
            camera -> openCamera(event, callback)
            else -> callback.onFail()
        }
    }

    private fun openAlbum(count: Int, callback: ICallback) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
        }
        // Started through the callback, so the API manager records this request code against the
        // call and routes the result back to it.
        callback.startActivityForResult(intent, REQUEST_ALBUM)
    }

    private fun openCamera(event: String?, callback: ICallback) {
        // The camera scope is asked for before the system CAMERA permission. Each outcome is
        // reported to the scope manager with authResultCallback before the call is answered.
        val scopeManager = AppletScopeManager(activity, host.appId)
        val request = ScopeRequest()
        request.addScope(SCOPE_CAMERA)
        scopeManager.requestScope(host, request) { accept ->
            if (!accept) {
                scopeManager.authResultCallback(SCOPE_CAMERA, false)
                authDeny(callback, event)
                return@requestScope
            }
            askForPermissions(activity, CAMERA)
                .onGranted {
                    scopeManager.authResultCallback(SCOPE_CAMERA, true)
                    // The camera activity returns the photo's file path in the "path" extra, which
                    // onActivityResult reads.
                    callback.startActivityForResult(createEasyCameraIntent(activity, host.appId), REQUEST_CAMERA)
                }
                .onDenied { permissions ->
                    scopeManager.authResultCallback(SCOPE_CAMERA, false)
                    unauthorized(callback, event, permissions)
                }
                .onDisallowByApplet {
                    scopeManager.authResultCallback(SCOPE_CAMERA, false)
                    disableAuthorized(callback, event)
                }
                .go()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // A cancelled activity or missing data answers as a failure with "cancel", which reaches
        // the page as "<event>:fail cancel".
        if (resultCode != Activity.RESULT_OK || data == null) {
            cancelAsFail(callback)
            return
        }
        when (requestCode) {
            REQUEST_ALBUM -> {
                val clipData = data.clipData
                // Multiple selection returns clipData, and single selection returns only
                // data.data.
                val uris = if (clipData != null) {
                    (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it)?.uri }
                } else {
                    listOfNotNull(data.data)
                }
                saveChosen(uris, callback)
            }
            REQUEST_CAMERA -> {
                // Without a path, onFail is called with no result, so the page gets the bare
                // "<event>:fail".
                val path = data.getStringExtra("path") ?: return callback.onFail()
                saveChosen(listOf(Uri.fromFile(File(path))), callback)
            }
            REQUEST_EDIT -> {
                val tempFilePath = data.getStringExtra(ImageEditeActivity.EXTRA_TEMP_FILE_PATH)
                    ?: return callback.onFail()
                callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
            }
        }
    }

    /** Copies (or, for "compressed", re-encodes) each chosen image into the temp dir. */
    private fun saveChosen(uris: List<Uri>, callback: ICallback) {
        // An empty list fails at once instead of starting the background task.
        if (uris.isEmpty()) {
            callback.onFail()
            return
        }
        async {
            val paths = JSONArray()
            val files = JSONArray()
            uris.forEach { uri ->
                val name = TEMP_FILE_PREFIX + MD5Utils.md5(UUID.randomUUID().toString()) + ".jpg"
                val file = File(tempDirProvider.dirForWrite, name)
                // Originals are copied byte for byte; otherwise the image is decoded and
                // re-encoded as JPEG at quality 80.
                val saved = if (original) {
                    FileUtils2.copyStreamToFile(activity.contentResolver.openInputStream(uri), file.absolutePath)
                } else {
                    val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    FileUtils2.saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, COMPRESSED_QUALITY)
                }
                // A file that fails to save is left out; the call still succeeds if any file
                // saved.
                if (saved) {
                    paths.put(FIN_FILE_PREFIX + name)
                    // size is the saved file's length in bytes, so compressed images report their
                    // new size.
                    files.put(JSONObject().put("path", FIN_FILE_PREFIX + name).put("size", file.length()))
                }
            }
            JSONObject().put("tempFilePaths", paths).put("tempFiles", files)
        }.onSuccess {
            // Example: three URIs with one failed copy give two paths and succeed; if all three
            // fail, the call fails.
            if (it.getJSONArray("tempFilePaths").length() > 0) callback.onSuccess(it) else callback.onFail()
        }.onError {
            // Any exception from the task fails the call with no result.
            it.printStackTrace()
            callback.onFail()
        }.start()
    }

    fun previewImage(param: JSONObject, callback: ICallback?) {
        val urls = param.optJSONArray("urls")?.toList().orEmpty()
        if (urls.isEmpty()) {
            callback?.onFail()
            return
        }
        // A current URL not in urls gives -1 from indexOf, which is raised to 0 so the viewer
        // opens on the first image.
        val index = urls.indexOf(param.optString("current")).coerceAtLeast(0)
        // Each URL is resolved through localPath; remote URLs are passed on unchanged.
        val list = urls.mapTo(ArrayList()) { MediaViewerData(MediaViewerData.TYPE_IMAGE, localPath(it), true) }
        activity.startMediaViewerActivity(host.appId, list, index, storeDirProvider.dirForWrite.absolutePath)
        callback?.onSuccess(null)
    }

    fun previewMedia(param: JSONObject, callback: ICallback?) {
        val sources = param.optJSONArray("sources")
        if (sources == null || sources.length() == 0) {
            callback?.onFail()
            return
        }
        val list = ArrayList<MediaViewerData>()
        for (i in 0 until sources.length()) {
            // Entries that are not objects are skipped, so the indices of later sources can shift
            // against current.
            val source = sources.optJSONObject(i) ?: continue
            // Only "video" gives the video type; any other or missing type is shown as an image.
            val type = if (source.optString("type") == "video") MediaViewerData.TYPE_VIDEO else MediaViewerData.TYPE_IMAGE
            list.add(MediaViewerData(type, localPath(source.optString("url")), true))
        }
        // current is passed as given, defaulting to 0 when missing.
        activity.startMediaViewerActivity(host.appId, list, param.optInt("current"), storeDirProvider.dirForWrite.absolutePath)
        callback?.onSuccess(null)
    }

    fun saveImageToPhotosAlbum(
        event: String?,
        param: JSONObject,
        scopeManager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback
    ) {
        // Expects the request to hold at least one scope; first() throws on an empty list.
        val scope = scopeRequest.getRequestScopeList().first().scope
        activity.withWriteStoragePermissionsCompat({
            scopeManager.authResultCallback(scope, true)
            val filePath = param.optString("filePath")
            val file = if (filePath.startsWith(FIN_FILE_PREFIX)) appConfig.getLocalFile(activity, filePath) else File(filePath)
            if (!file.exists()) {
                callback.onFail(apiFail(event, "file not exist"))
                return@withWriteStoragePermissionsCompat
            }
            // Falls back to image/jpeg when no MIME type can be found for the path.
            val mimeType = FileUtils2.getMimeType(file.absolutePath) ?: "image/jpeg"
            // The public Pictures directory, which the photo album shows.
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The current time in milliseconds plus the source's suffix, so repeated saves of one
            // file get different names.
            val name = "${System.currentTimeMillis()}${FileUtils2.getFileSuffix(file.absolutePath)}"
            // A null return from saveToPublicDirectory is taken as failure.
            if (FileUtils2.saveToPublicDirectory(activity, file, dir, name, mimeType) != null) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }, {
            scopeManager.authResultCallback(scope, false)
            unauthorized(callback, event, it)
        }, {
            scopeManager.authResultCallback(scope, false)
            disableAuthorized(callback, event)
        })
    }

    /** Re-encodes src as a JPEG of the given quality (0-100, default 80) in the temp dir. */
    fun compressImage(param: JSONObject, callback: ICallback?) {
        val src = localPath(param.optString("src"))
        // Clamped to 0..100: a quality of 150 becomes 100, -5 becomes 0, and a missing quality
        // gives 80.
        val quality = param.optInt("quality", COMPRESSED_QUALITY).coerceIn(0, 100)
        async {
            // A file that cannot be decoded throws; onError turns this into "compressImage:fail
            // src not an image: <path>".
            val bitmap = BitmapFactory.decodeFile(src) ?: throw IllegalArgumentException("src not an image: $src")
            val name = TEMP_FILE_PREFIX + MD5Utils.md5(UUID.randomUUID().toString()) + ".jpg"
            // A failed save throws, so the page gets "compressImage:fail compress failed" instead
            // of a path to an empty file.
            if (!FileUtils2.saveBitmap(File(tempDirProvider.dirForWrite, name), bitmap, Bitmap.CompressFormat.JPEG, quality)) {
                throw IllegalStateException("compress failed")
            }
            JSONObject().put("tempFilePath", FIN_FILE_PREFIX + name)
        }.onSuccess {
            callback?.onSuccess(it)
        }.onError {
            callback?.onFail(apiFail("compressImage", it))
        }.start()
    }

    /** operation is ImageEditeActivity's edit mode: "fixedCrop" (cropImage) or "unFixedCrop" (editImage). */
    fun executeImageOperation(operation: String?, param: JSONObject, callback: ICallback?) {
        val src = localPath(param.optString("src"))
        // A src that is missing on disk answers errMsg "src not exist", which reaches the page as
        // "<event>:fail src not exist".
        if (!File(src).exists()) {
            callback?.onFail(JSONObject().put("errMsg", "src not exist"))
            return
        }
        // Started from the activity, not through the callback, so the result reaches this call
        // through the API manager's last callback. cropScale is passed as an empty string when
        // missing.
        activity.startImageEditeActivityForResult(
            REQUEST_EDIT, host.appId, src, tempDirProvider.dirForWrite.absolutePath,
            operation.orEmpty(), param.optString("cropScale")
        )
    }

    fun onDestroy() {
        // Dismissing runs the dialog's dismiss listener, so a choice still open ends as a cancel
        // before the dialog is dropped.
        dialog?.dismiss()
        dialog = null
    }

    /** A finfile:// path as the absolute path of its file; other paths and URLs unchanged. */
    private fun localPath(url: String): String =
        if (url.startsWith(FIN_FILE_PREFIX)) appConfig.getLocalFileAbsolutePath(activity, url) else url

    /**
     * Items that are not strings become their string form, and null items become empty strings.
     */
    private fun JSONArray.toList(): List<String> = (0 until length()).map { optString(it) }

    companion object {
        /**
         * The request codes tell onActivityResult which activity a result belongs to; they must
         * not clash with other codes of the same activity.
         */
        private const val REQUEST_ALBUM = 1021
        private const val REQUEST_CAMERA = 1022
        private const val REQUEST_EDIT = 1023

        private const val SCOPE_CAMERA = "scope.camera"
        private const val SOURCE_ALBUM = "album"
        private const val SOURCE_CAMERA = "camera"
        private const val TEMP_FILE_PREFIX = "tmp_"
        private const val FIN_FILE_PREFIX = "finfile://"
        private const val COMPRESSED_QUALITY = 80
    }
}
