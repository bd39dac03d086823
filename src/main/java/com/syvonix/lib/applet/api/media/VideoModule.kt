/*
 * Implements the video APIs an applet can call: choosing or recording a video, previewing it,
 * saving it to public storage, compressing it, reading its metadata and leaving
 * picture-in-picture. The host calls invoke with an event name. Choosing and recording hand off to
 * the album, a picker delegate or the camera, and results come back through onActivityResult or a
 * delegate callback. Those results go to processChosenVideo, which copies or compresses the file
 * into the temp directory and writes a cover image. The compressed flag, the pendingFile field,
 * the shared metadata retriever and the loading dialog are state held across these calls, so a
 * pick must set compressed before its result is processed.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import android.webkit.URLUtil

import cn.jiguang.bv.x_2

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.file.FileSystemApi
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.capture.launcher.CameraLauncher
import com.syvonix.lib.applet.camera.capture.launcher.result.CaptureResult
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.withWriteStoragePermissionsCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.PermissionConfig
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.AlbumPicker
import com.syvonix.lib.applet.utils.async
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.video.compress.CompressConfig
import com.syvonix.lib.applet.video.compress.VideoCompressor
import com.syvonix.lib.applet.widget.LoadingDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import n2.L7

import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isValidWebUrl
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

/**
 * One instance serves one Host. Its request codes, temp directory and loading dialog belong to
 * that host's activity, and onDestroy must run once the activity goes away so the executor and
 * retriever are released.
 */
class VideoModule(private val host: Host) : BaseApi(host.activity) {

    private val activity = host.activity
    private val contentResolver = activity.contentResolver
    /**
     * A single worker thread, so chosen videos handed over from onActivityResult or the picker
     * callback are queued one after another and never start at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The lazy is kept as its own field so onDestroy can check isInitialized. Without it, release
     * would build a retriever only to free it.
     */
    private val retrieverLazy = lazy { MediaMetadataRetriever() }
    private val retriever by retrieverLazy
    /**
     * Holds the last camera recording so the executor task can read it after onActivityResult
     * returns. A later recording overwrites it.
     */
    private var pendingFile: FileInfo? = null
    /**
     * Written when a pick or recording starts, from the "compressed" parameter, and read later in
     * processChosenVideo. Two picks that overlap would share the last value written.
     */
    private var compressed = false
    private var dialog: LoadingDialog? = null
    /**
     * Maps a rotation in degrees, as text from the video metadata, to the orientation word the API
     * reports. Any value not listed here falls back to "up" in getVideoInfo.
     */
    private val orientationMap by lazy {
        mapOf(
            "0" to "up",
            "90" to "right",
            "180" to "down",
            "270" to "left"
        )
    }
    private val appConfig by lazy { host.appConfig }
    /**
     * Both directory providers are built on first use from the host config. Temp holds copied,
     * compressed and cover files; store is passed to the media viewer and is also an allowed
     * preview location.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(activity, appConfig) }
    private val storeDirProvider by lazy { AppletStoreDirProvider.createByAppConfig(activity, appConfig) }

    override fun apis(): Array<String> {
        return arrayOf(API_CHOOSE_VIDEO,
            API_PREVIEW_VIDEO,
            API_SAVE_VIDEO_TO_ALBUM,
            API_COMPRESS_VIDEO,
            API_EXIT_PICTURE_IN_PICTURE,
            API_GET_VIDEO_INFO)
    }

    /**
     * Unknown events match no branch and are silently ignored, so no callback fires for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        when (event) {
            API_EXIT_PICTURE_IN_PICTURE -> {
                exitPictureInPicture(callback)
            }
            API_CHOOSE_VIDEO -> showSourceSheet(event, param, callback)
            API_PREVIEW_VIDEO -> previewVideo(param, callback)
            // Saving needs the write-photos-album scope first. A refusal reports the denial back
            // to the scope manager and fails with authDeny, while acceptance moves on to the
            // storage permission step in requestScopeThenRun.
            API_SAVE_VIDEO_TO_ALBUM -> AppletScopeManager(
                context, host.appId
            ).apply {
                val scopeRequest = ScopeRequest().also { request ->
                    request.addScope(SCOPE_WRITE_PHOTOS_ALBUM)
                }
                requestScope(host, scopeRequest) { accept ->
                    if (accept) {
                        requestScopeThenRun(event, param, this, scopeRequest, callback)
                    } else {
                        authResultCallback(SCOPE_WRITE_PHOTOS_ALBUM, false)
                        authDeny(callback, event)
                    }
                }
            }
            API_COMPRESS_VIDEO -> compressVideo(param, callback)
            API_GET_VIDEO_INFO -> getVideoInfo(param, callback)
        }
    }

    /**
     * Any result other than RESULT_OK, including a back press, fails as a cancel before the
     * request code is even looked at.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            cancelAsFail(callback)
            return
        }
        when (requestCode) {
            REQUEST_SELECT_VIDEO -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                val uri: Uri?
                val clipData = data.clipData
                // A multi-select result arrives as ClipData. Only the first non-null item is used,
                // and the single data URI is the fallback when there is no ClipData.
                if (clipData != null) {
                    val clipSize = clipData.itemCount
                    if (clipSize < 1) {
                        callback.onFail()
                        return
                    }
                    var item: ClipData.Item? = null
                    for (i in 0 until clipSize) {
                        item = clipData.getItemAt(i)
                        if (item != null) {
                            break
                        }
                    }
                    if (item == null) {
                        callback.onFail()
                        return
                    }
                    uri = item.uri
                } else {
                    uri = data.data
                }
                // The path is resolved before the null check on uri. A URI that yields no file
                // path fails the call.
                val path = FileUtils2.getPathFromUri(activity, uri)
                if (uri == null || TextUtils.isEmpty(path)) {
                    callback.onFail()
                    return
                }
                var wholePath = path
                // A path with no dot gets an extension taken from the URI, for example "/x/video"
                // with extension "mp4" becomes "/x/video.mp4". This matters because
                // processChosenVideo takes the copy's suffix from this path.
                if (wholePath != null && !wholePath.contains('.')) {
                    val ext = FileUtils2.getExtensionFromUri(activity, uri)
                    wholePath += ".$ext"
                }
                val fileInfo = FileInfo(uri, wholePath)
                executor.execute { processChosenVideo(fileInfo, callback) }
            }
            REQUEST_RECORD_CAMERA -> {
                // Camera results carry a file path rather than a content URI, so a URI is made
                // from that file before processing.
                val photo = CaptureResult.fromIntent(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val newFile = File(photo.path)
                val uri = FileUtils2.getUriForFile(activity, newFile)
                pendingFile = FileInfo(uri, newFile.absolutePath)
                executor.execute {
                    processChosenVideo(pendingFile!!, callback)
                }
            }
        }
    }

    /**
     * Dismissing first keeps the dialog from leaking its window. Shutdown lets tasks already
     * queued finish but takes no new ones.
     */
    override fun onDestroy() {
        dismissDialog()
        executor.shutdown()
        if (retrieverLazy.isInitialized()) {
            retriever.release()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Two gates run in order: the applet's camera scope, then the runtime CAMERA and RECORD_AUDIO
     * permissions. Each outcome is reported back through authResultCallback, and the result comes
     * back later as REQUEST_RECORD_CAMERA.
     */
    private fun recordVideo(event: String, param: JSONObject, callback: ICallback) {
        val appId = host.appId
        val appletScopeManager = AppletScopeManager(
            activity, appId
        )
        val request = ScopeRequest()
        request.addScope(SCOPE_CAMERA)
        appletScopeManager.requestScope(host, request) { accept ->
            if (accept) {
                // Any camera value other than "front" selects the back camera. maxDuration is in
                // seconds and defaults to 60.
                val camera = param.optString("camera", "back")
                val maxDuration = param.optInt("maxDuration", 60)
                compressed = param.optBoolean("compressed")

                askForPermissions(activity, CAMERA, RECORD_AUDIO)
                    .onGranted {
                        appletScopeManager.authResultCallback(SCOPE_CAMERA, true)
                        val builder = CameraLauncher(activity)
                        builder.setMediaType("VIDEO")
                        builder.setFrontCamera(if (camera == "front") true else false)
                        // Converts seconds to milliseconds, for example maxDuration 60 becomes
                        // 60000.
                        builder.setMaxDuration(1000 * maxDuration)
                        // The recording lands in the temp directory, which is the same directory
                        // the processed copy is later written to.
                        builder.setOutputDir(tempDirProvider.dirForWrite.absolutePath)
                        builder.start(appId, REQUEST_RECORD_CAMERA)
                    }
                    .onDenied { permissions ->
                        appletScopeManager.authResultCallback(SCOPE_CAMERA, false)
                        unauthorized(callback, event, permissions)
                    }
                    .onDisallowByApplet {
                        appletScopeManager.authResultCallback(SCOPE_CAMERA, false)
                        disableAuthorized(callback, event)
                    }
                    .go()
            } else {
                appletScopeManager.authResultCallback(SCOPE_CAMERA, false)
                authDeny(callback, event)
            }
        }
    }

    /**
     * Tries the picker delegate and falls back to chooseFromAlbum when the delegate is absent or
     * reports no engine. Any exception in this block, such as a missing class or a failed cast,
     * also ends in the album fallback.
     */
    private fun chooseMedia(event: String, param: JSONObject, callback: ICallback) {
        val clazz: Any?
        try {
            // The picker is an optional module; fall back to the system album when it is missing
            clazz = Class.forName("com.syvonix.mop.picker.MediaPickerAppletHandler").getConstructor().newInstance()
            val delegate = clazz as IMediaPickerAppletHandler
            val hasDelegate = delegate.hasImageEngineDelegate()
            // Both the read-permission lookup and the delegate call use this list, so they always
            // ask for the same media kind.
            val mimeTypes = listOf("video")

            if (!hasDelegate) {
                chooseFromAlbum(event, param, callback)
                return
            }

            val permissionArray = PermissionConfig.getReadPermissionArray(activity, mimeTypes)
            askForPermissions(activity, *permissionArray)
                .onGranted {
                    delegate.chooseMedia(activity,
                        host.appId,
                        1,
                        false,
                        mimeTypes,
                        { _, entries ->
                            if (entries != null && entries.isNotEmpty()) {
                                val fileInfo = entries.first()
                                // On this path compressed is set only when a file actually comes
                                // back, while the album path sets it once the album opens.
                                compressed = param.optBoolean("compressed")
                                executor.execute {
                                    processChosenVideo(fileInfo, callback)
                                }
                            } else {
                                callback.onFail()
                            }
                        },
                        { cancelAsFail(callback) },
                        { permissions -> unauthorized(callback, event, permissions) }
                    )
                }
                .onDenied { permissions ->
                    unauthorized(callback, event, permissions)
                }
                .onDisallowByApplet {
                    disableAuthorized(callback, event)
                }
                .go()
        } catch (e: Exception) {
            e.printStackTrace()
            chooseFromAlbum(event, param, callback)
        }
    }

    /**
     * Opens the album for a result under REQUEST_SELECT_VIDEO, which onActivityResult handles. The
     * first lambda records the compressed flag before any result arrives, and the second fails the
     * call with the API's failure message.
     */
    private fun chooseFromAlbum(event: String, param: JSONObject, callback: ICallback) {
        AlbumPicker.openAlbum(activity,
            false,
            REQUEST_SELECT_VIDEO,
            {
                compressed = param.optBoolean("compressed")
            },
            {
                callback.onFail(apiFail(event))
            })
    }

    /**
     * Accepts only local user, temp or store paths, resolves them to an absolute file and reads
     * metadata into a JSON result. Network URLs and other paths fail with "src path not be
     * supported".
     */
    private fun getVideoInfo(param: JSONObject?, callback: ICallback) {
        // A missing src key fails here with the parameter-error message. A src that is present but
        // empty is caught by the isEmpty check below.
        if (param != null && !param.has("src")) {
            callback.onFail(
                apiFail(
                    API_GET_VIDEO_INFO,
                    "getVideoInfo:fail parameter error: parameter.src should be String instead of Undefined"
                )
            )
            return
        }

        val filePath = param?.opt("src").toString()

        if (TextUtils.isEmpty(filePath)) {
            callback.onFail(
                apiFail(
                    API_GET_VIDEO_INFO,
                    "src path not be supported"
                )
            )
            return
        }

        if (URLUtil.isNetworkUrl(filePath)) {
            callback.onFail(
                apiFail(
                    API_GET_VIDEO_INFO,
                    "src path not be supported"
                )
            )
            return
        }

        if (!FileSystemApi.isUserPath(filePath) &&
            !FileSystemApi.isTempPath(filePath) && !FileSystemApi.isStorePath(filePath)
        ) {
            callback.onFail(
                apiFail(
                    API_GET_VIDEO_INFO,
                    "src path not be supported"
                )
            )
            return
        }

        val absoluteFile = appConfig.getLocalFileAbsolutePath(context, filePath)

        if (absoluteFile.isEmpty()) {
            callback.onFail(
                apiFail(
                    API_GET_VIDEO_INFO,
                    "src path not be supported"
                )
            )
            return
        }

        val sourceFile = File(absoluteFile)
        // Both the parent directory and the file itself must exist. Otherwise the call fails
        // before any retriever is created.
        if (sourceFile.parentFile == null || !sourceFile.parentFile!!.exists() || !sourceFile.exists()) {
            callback.onFail(apiFail(API_GET_VIDEO_INFO, "fail can‘t get info from video File"))
            return
        }

        var result = JSONObject()
        // A local retriever is used here, not the shared field, and it is released in finally on
        // every path.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(absoluteFile)
            val orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toString()
            // A rotation of 90 or 270 degrees swaps the reported width and height
            var isVertical = true
            if (!TextUtils.isEmpty(orientation)) {
                // Traced: rotation "90" maps to "right", so isVertical becomes false. The height
                // is then read from the width key and the width from the height key.
                when (orientationMap[orientation]) {
                    "left", "right" -> isVertical = false
                    else -> isVertical = true
                }
            }

            result.put("orientation", orientationMap[orientation] ?: "up")
            result.put(
                "type",
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            )
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            var duration: Float? = null
            if (durationStr != null) {
                duration = durationStr.toFloat()
            }
            duration?.let {
                // Duration is in milliseconds and is reported as seconds to one decimal. For
                // example "12345" becomes 12.345, which formats to "12.3" and is stored as 12.3.
                // Locale.US keeps the decimal point a dot.
                result.put("duration", String.format(Locale.US, "%.1f", it / 1000).toFloat())
            }
            result.put("size", L7.b(sourceFile.length() / 1024.0f))
            val heightStr =
                retriever.extractMetadata(
                    if (isVertical) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                    else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )
            if (heightStr != null) {
                result.put("height", heightStr.toInt())
            } else {
                result.put("height", 0)
            }
            val widthStr =
                retriever.extractMetadata(
                    if (!isVertical) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                    else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )
            if (widthStr != null) {
                result.put("width", widthStr.toInt())
            } else {
                result.put("width", 0)
            }
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(absoluteFile)
                val trackCount = extractor.trackCount
                for (i in 0 until trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    // Every video track that has a frame rate writes fps, so with several such
                    // tracks the last one wins. An extractor IOException is only logged, and fps
                    // then defaults to 0 below.
                    if (mime?.startsWith("video") == true && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        result.put("fps", format.getInteger(MediaFormat.KEY_FRAME_RATE))
                    }
                }
            } catch (ioException: IOException) {
                ioException.printStackTrace()
            } finally {
                extractor.release()
            }
            if (!result.has("fps")) {
                result.put("fps", 0)
            }
            val bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            if (bitrateStr != null) {
                // Bits per second are converted to kilobits with integer division, for example
                // "2000000" becomes 2000. When no bitrate is present the key is left out.
                result.put("bitrate", bitrateStr.toInt() / 1000)
            }
            result.put("errMsg", "getVideoInfo:ok")
            callback.onSuccess(result)
        } catch (t: Throwable) {
            callback.onFail(apiFail(API_GET_VIDEO_INFO, "can‘t get info from video File"))
        } finally {
            retriever.release()
        }
    }

    /**
     * Runs on the executor. It builds an async task that copies or compresses the source into the
     * temp directory, takes a frame for the cover, saves it as PNG and returns the result JSON.
     * The task is started on the UI thread, and its callbacks show and dismiss the loading dialog.
     */
    private fun processChosenVideo(fileInfo: FileInfo, callback: ICallback) {
        val path = fileInfo.path
        val uri = fileInfo.uri
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }
        async {
            // A random UUID hashed with MD5 gives a fresh name for each call. The video copy and
            // its cover share that stem and differ only by suffix.
            val md5Name = MD5Utils.md5(UUID.randomUUID().toString())
            val newName = TEMP_FILE_PREFIX + md5Name + FileUtils2.getFileSuffix(path!!)
            val dirForWrite = tempDirProvider.dirForWrite
            val newFile = File(dirForWrite, newName)
            val success = try {
                if (compressed) {
                    val compressedFile = CompressConfig
                        .fromUri(context, uri, newFile.absolutePath)
                    VideoCompressor.compress(context, compressedFile).execute()
                } else {
                    val fis = contentResolver.openInputStream(uri)
                    FileUtils2.copyStreamToFile(fis, newFile.absolutePath)
                }
            } catch (e: FileNotFoundException) {
                // Wrapping turns a missing source into a task error, which reaches onError and
                // fails the callback.
                throw IllegalStateException(e)
            }
            // When the copy or compression succeeds, the temp file is reported under
            // FIN_FILE_PREFIX. Otherwise the original path is returned as a "file:" URL and
            // metadata is read from the original file.
            val tempFilePath = if (success) FIN_FILE_PREFIX + newName else "file:$path"

            val sourcePath = if (success) newFile.absolutePath else path
            val retriever = retriever
            // This uses the shared lazy retriever, which onDestroy releases. Calls are not guarded
            // against running at the same time, so concurrent processing would share it.
            retriever.setDataSource(sourcePath)
            // The cover image is a quarter-size frame; the reported size is the frame's own
            val frame = retriever.getFrameAtTime(-1)
            // Frame dimensions come from the frame at time -1, and a missing frame gives 0 through
            // orZero. For example, a 1920x1080 frame is saved as a 480x270 cover while width 1920
            // and height 1080 are reported.
            val width = DimensionUtils.orZero(frame?.width)
            val height = DimensionUtils.orZero(frame?.height)
            val bitmap = frame?.let {
                Bitmap.createScaledBitmap(it, width / 4, height / 4, false)
            }
            val previewName = TEMP_FILE_PREFIX + md5Name + POSTERS_EXT
            val previewFile = File(dirForWrite, previewName)
            FileUtils2.saveBitmap(previewFile, bitmap, Bitmap.CompressFormat.PNG, 50)
            val coverImagePath = FIN_FILE_PREFIX + previewName
            val obj = JSONObject()
            try {
                obj.put("tempFilePath", tempFilePath)
                obj.put("coverImagePath", coverImagePath)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Integer division truncates to whole seconds, for example "12345" ms becomes 12.
                // A missing duration becomes 0.
                obj.put("duration", DimensionUtils.orZero(duration?.toInt()) / 1000)
                obj.put("size", FileUtils2.getFileSize(sourcePath))
                obj.put("width", width)
                obj.put("height", height)
                obj
            } catch (t: Throwable) {
                throw IllegalStateException(t)
            }
        }.onStart {
            // The loading text depends on compressed, so it reflects the flag's value when the
            // task starts.
            showLoading(if (compressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
        }.onSuccess { obj ->
            callback.onSuccess(obj)
        }.onError { error ->
            error.printStackTrace()
            callback.onFail()
        }.onFinally {
            // The dialog is dismissed whether the task succeeds or fails.
            dismissDialog()
        }.let { task -> activity.runOnUiThread { task.start() } } // its onStart shows a dialog: main thread
    }

    /**
     * Resolves the url to a playable location and opens the media viewer with a single entry. The
     * call succeeds as soon as the viewer is launched, not when playback starts.
     */
    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || param.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        var url = param.optString("url", "")
        if (TextUtils.isEmpty(url)) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }

        val initPageNum = 0
        val autoPlay = param.optBoolean("autoplay", false)

        var previewUrl: String? = null

        // URLs with FIN_FILE_PREFIX are converted to an absolute path, and that path must pass the
        // existence check that follows.
        if (url.startsWith(FIN_FILE_PREFIX)) {
            val objectAbsolutePath = AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url, true)

            if (objectAbsolutePath == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }

            if (!x_2.w(objectAbsolutePath)) {
                FLog.d(TAG, "The url($url) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }

            previewUrl = objectAbsolutePath
        } else {
            // A value that is not a web URL is tried first as an applet source file, then as a raw
            // path. A raw path is accepted only if it lies inside the temp or store directory.
            if (!url.isValidWebUrl()) {
                val pendingFile = appConfig.getMiniAppSourcePendingFile(activity, url)

                if (pendingFile.exists()) {
                    previewUrl = pendingFile.absolutePath
                } else {
                    val sourceFile = File(url)
                    if (sourceFile.exists() && isInAppletDir(sourceFile)) {
                        previewUrl = sourceFile.absolutePath
                    }
                }
            } else {
                previewUrl = url
            }
        }

        // previewUrl stays null only when a local url resolved to nothing acceptable.
        if (previewUrl == null) {
            callback.onFail(apiFail("previewVideo", "url not exist"))
            return
        }

        val imagesList = ArrayList<MediaViewerData>()
        val previewVideo = MediaViewerData(2, previewUrl)
        previewVideo.autoPlay = autoPlay
        previewVideo.thumbnailFromVideo = true
        imagesList.add(previewVideo)

        activity.startMediaViewerActivity(host.appId, imagesList, initPageNum, storeDirProvider.dirForWrite.absolutePath)
        callback.onSuccess(null)
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparison, and the added separator stops
     * sibling names from matching. For example, with base "/d/tmp", "/d/tmp2/v.mp4" is rejected
     * because it does not start with "/d/tmp/". An IOException counts as outside.
     */
    private fun isInAppletDir(file: File): Boolean {
        return try {
            val path = file.canonicalPath
            listOf(tempDirProvider.dirForWrite, storeDirProvider.dirForWrite).any { dir ->
                val base = dir.canonicalPath
                path == base || path.startsWith(base + File.separator)
            }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Dismisses any dialog already shown first, so the field holds at most one dialog and the
     * earlier one is not left on screen.
     */
    private fun showLoading(res: Int) {
        dismissDialog()
        dialog = LoadingDialog(activity, host.appConfig).setMessage(res)
        dialog?.show()
    }

    /**
     * With one source type, anything other than "album" starts recording. With two or more, a
     * bottom sheet offers album and camera entries plus a cancel item whose id equals count.
     * Entries of unknown type are skipped.
     */
    private fun showSourceSheet(event: String, param: JSONObject?, callback: ICallback) {
        if (param == null || param.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }

        val count = sourceType.length()
        if (count < 1) {
            callback.onFail()
            return
        }

        if (count == 1) {
            val what = sourceType.optString(0)
            if (SOURCE_TYPE_ALBUM == what) {
                chooseMedia(event, param, callback)
            } else {
                recordVideo(event, param, callback)
            }
            return
        }

        val menuItems = mutableListOf<MenuItem>()
        for (i in 0 until count) {
            val sourceType = sourceType.optString(i)
            when {
                SOURCE_TYPE_ALBUM == sourceType ->
                    menuItems.add(
                        BottomSheetMenuItem(
                            context,
                            i,
                            activity.getString(R.string.fin_applet_album),
                            null
                        )
                    )
                SOURCE_TYPE_CAMERA == sourceType ->
                    menuItems.add(
                        BottomSheetMenuItem(
                            context,
                            i,
                            activity.getString(R.string.fin_applet_camera),
                            null
                        )
                    )
            }
        }
        menuItems.add(
            BottomSheetMenuItem(
                context,
                count,
                activity.getString(R.string.fin_applet_cancel),
                null
            )
        )
        val style =
            ThemeModeUtil.getBottomSheetStyle(host.finAppConfig.uiConfig, activity)
        BottomSheet.Builder(activity, style)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                // Set once an item is chosen. It stops a second selection from firing another
                // callback and stops the dismissal that follows a choice from failing the call as
                // a cancel.
                private var handled = false
                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {}
                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    menuItem: MenuItem,
                    `object`: Any?
                ) {
                    if (handled) {
                        return
                    }
                    // The item is matched by its title text, not by its id, so the cancel item and
                    // any other title fall through to cancelAsFail.
                    when (menuItem.title.toString()) {
                        activity.getString(R.string.fin_applet_album) ->
                            chooseMedia(event, param, callback)
                        activity.getString(R.string.fin_applet_camera) ->
                            recordVideo(event, param, callback)
                        else ->
                            cancelAsFail(callback)
                    }
                    handled = true
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                    if (!handled) {
                        cancelAsFail(callback)
                    }
                }
            })
            .show()
    }

    /**
     * Runs after the album scope is accepted. It asks for write-storage permission, validates the
     * file and copies it into the public Downloads directory. Each permission outcome is reported
     * back for the first requested scope, which is the only one invoke adds.
     */
    private fun requestScopeThenRun(
        event: String,
        param: JSONObject?,
        useCase: AppletScopeManager,
        reqScope: ScopeRequest,
        callback: ICallback
    ) {
        activity.withWriteStoragePermissionsCompat({
            useCase.authResultCallback(reqScope.getRequestScopeList().first().scope,
                true)
            if (param == null || param.isNullOrEmpty()) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            val filePath = param.optString("filePath")
            if (TextUtils.isEmpty(filePath)) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            // Only paths with FIN_FILE_PREFIX are accepted, and the file must exist and have a
            // "video/" MIME type. Each failed check ends the call with a plain onFail.
            if (!filePath.startsWith(FIN_FILE_PREFIX)) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            val sourceFile = appConfig.getLocalFile(activity, filePath)
            if (!sourceFile.exists()) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            val mimeType = FileUtils2.getMimeType(activity, Uri.fromFile(sourceFile))
            if (mimeType.isNullOrEmpty()) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            if (!mimeType.startsWith("video/")) {
                callback.onFail()
                return@withWriteStoragePermissionsCompat
            }
            val albumDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!albumDir.exists()) {
                albumDir.mkdirs()
            }
            // The name is the current time in milliseconds plus the source's suffix, for example
            // "<millis>.mp4", so saves made in different milliseconds get different names.
            val displayName = "${System.currentTimeMillis()}${FileUtils2.getFileSuffix(filePath)}"
            val uri = FileUtils2.saveToPublicDirectory(activity, sourceFile, albumDir, displayName, mimeType)
            if (uri != null) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }, {
            useCase.authResultCallback(reqScope.getRequestScopeList().first().scope,
                false)
            unauthorized(callback, event, it)
        }, {
            useCase.authResultCallback(reqScope.getRequestScopeList().first().scope,
                false)
            disableAuthorized(callback, event)
        })
    }

    /**
     * Compresses a FIN_FILE_PREFIX source into the temp directory, using either a quality preset
     * or custom bitrate, fps and resolution. Results report the output name and its size in KB. A
     * missing src makes getString throw, and that throw is turned into a failure by the outer
     * catch.
     */
    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            val src = param.getString("src")
            val quality = param.optString("quality")

            val srcFile = when {
                src.startsWith(FIN_FILE_PREFIX) -> {
                    val realPath = AbsAppletDirProvider.convertFinFilePath(context, appConfig, src)
                    File(realPath)
                }
                else -> null
            }

            val finalSrcFile = srcFile
            if (finalSrcFile == null || !finalSrcFile.exists()) {
                callback.onFail(apiFail(API_COMPRESS_VIDEO, "src path not be supported"))
                return
            }

            val ext = finalSrcFile.extension
            // The name comes from the MD5 of the source path, so compressing the same source again
            // targets the same output file name.
            val compressedName = TEMP_FILE_PREFIX + MD5Utils.md5(finalSrcFile.absolutePath) + "." + ext
            val compressedFile = File(tempDirProvider.dirForWrite, compressedName)
            val builder = if (!TextUtils.isEmpty(quality)) {
                // Unknown quality values get the same settings as "high": resolution 0.8, 1280000
                // bps, 25 fps. "low", for example, gives 0.3, 650000 bps and 25 fps.
                when (quality) {
                    "low" -> CompressConfig.newBuilder(finalSrcFile.absolutePath).setResolution(0.3f).setBitrate(650 * 1000).setFrameRate(25)
                    "medium" -> CompressConfig.newBuilder(finalSrcFile.absolutePath).setResolution(0.5f).setBitrate(1000 * 1000).setFrameRate(25)
                    "high" -> CompressConfig.newBuilder(finalSrcFile.absolutePath).setResolution(0.8f).setBitrate(1280 * 1000).setFrameRate(25)
                    else -> CompressConfig.newBuilder(finalSrcFile.absolutePath).setResolution(0.8f).setBitrate(1280 * 1000).setFrameRate(25)
                }
            } else {
                // Without any compression parameter the source file is returned as is
                if (!param.has("bitrate") && !param.has("fps") && !param.has("resolution")) {
                    val obj = JSONObject()
                    obj.put("tempFilePath", FIN_FILE_PREFIX + finalSrcFile.name)
                    // Size is in KB with integer division, for example 2,048,000 bytes becomes
                    // 2000.
                    obj.put("size", finalSrcFile.length() / 1024)
                    callback.onSuccess(obj)
                    return
                }
                val bitrate = param.optInt("bitrate", -1)
                val fps = param.optInt("fps", -1)
                val resolution = param.optDouble("resolution", -1.0).toFloat()

                // The call fails only when all three values are missing or non-positive. Any
                // single positive value is enough to build a custom config.
                if (bitrate <= 0 && fps <= 0 && resolution <= 0) {
                    callback.onFail(apiFail(API_COMPRESS_VIDEO, "Invalid data"))
                    return
                }

                val customBuilder = CompressConfig.newCustomBuilder(finalSrcFile.absolutePath)
                if (bitrate > 0) {
                    // The parameter is in kilobits, so 800 becomes 800000.
                    customBuilder.setBitrate(1000 * bitrate)
                }
                if (fps > 0) {
                    customBuilder.setFrameRate(fps)
                }
                if (resolution > 0) {
                    customBuilder.setResolution(resolution)
                }
                customBuilder
            }

            VideoCompressor.compressAsync(context,
                builder.setOutputPath(compressedFile.absolutePath).build())
                .onStart {
                    showLoading(R.string.fin_applet_compress_video_tip)
                }
                .onSuccess {
                    val obj = JSONObject()
                    obj.put("tempFilePath", FIN_FILE_PREFIX + it.outputFile().name)
                    obj.put("size", it.outputFile().length() / 1024)
                    callback.onSuccess(obj)
                }
                .onError {
                    callback.onFail(apiFail(API_COMPRESS_VIDEO, it))
                }
                .onFinally {
                    dismissDialog()
                }
                .start()
        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail(API_COMPRESS_VIDEO, t))
        }
    }

    /**
     * Closes every picture-in-picture window only if one is active. Otherwise it fails with a
     * fixed errno and error message instead of doing nothing.
     */
    private fun exitPictureInPicture(callback: ICallback) {
        val result = JSONObject()
        if (PlayerWindowManager.isInPipMode(host)) {
            PlayerWindowManager.closeAllPipMode(host)
            result.put("errMsg", "$API_EXIT_PICTURE_IN_PICTURE:ok")
            result.put("errno", 0)
            callback.onSuccess(result)
        } else {
            result.put("errMsg", "$API_EXIT_PICTURE_IN_PICTURE:fail:not in picture in picture mode now")
            result.put("errno", 1107007)
            callback.onFail(result)
        }
    }

    companion object {
        private const val TAG = "VideoModule"

        private const val API_CHOOSE_VIDEO = "chooseVideo"
        private const val API_PREVIEW_VIDEO = "previewVideo"
        private const val API_SAVE_VIDEO_TO_ALBUM = "saveVideoToPhotosAlbum"
        private const val API_COMPRESS_VIDEO = "compressVideo"
        private const val API_EXIT_PICTURE_IN_PICTURE = "exitPictureInPicture"
        private const val API_GET_VIDEO_INFO = "getVideoInfo"

        /**
         * Request codes that onActivityResult tells apart. They must not clash with other codes
         * delivered to the same activity.
         */
        private const val REQUEST_SELECT_VIDEO = 1019
        private const val REQUEST_RECORD_CAMERA = 1020

        private const val SCOPE_CAMERA = "scope.camera"
        private const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"

        private const val TEMP_FILE_PREFIX = "tmp_"
        private const val POSTERS_EXT = ".png"
        /**
         * Prefix of the applet-facing file paths that this module accepts and returns for temp and
         * cover files.
         */
        private const val FIN_FILE_PREFIX = "finfile://"

        private const val SOURCE_TYPE_ALBUM = "album"
        private const val SOURCE_TYPE_CAMERA = "camera"
    }

}
