/*
 * Downloads applet archives and their subpackages over HTTP into per-applet downloading
 * directories, checks each file against an expected MD5 or SHA-256, and reports every outcome
 * through RequestDeduplicator instead of calling callers directly. Each public download entry
 * point prefers the ftpkg URL over the plain URL, builds a request with the common headers plus an
 * organId header, and wraps it in a FinRequest that is started from inside
 * RequestDeduplicator.requestWithoutDuplicate. The HTTP paths stream the body to a ".downloading"
 * file, verify its digest and rename it to the final name; failures go to
 * onRequestWithoutDuplicateFailure together with a block that restarts the same download.
 * Local-interface applets are fetched by a handler class named in FinAppConfig rather than by the
 * HTTP client. The class also reads an already-downloaded applet back from the store, and lists
 * and deletes archive files that no longer match the applet's current version and digest.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.text.TextUtils
import cn.jiguang.bv.x
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.FileUtils
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.network.request.FinRequest
import com.syvonix.lib.applet.network.request.RequestDeduplicator
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.convert.AppletInfoConverter
import com.syvonix.lib.applet.convert.LocalHandlerLoader
import com.syvonix.lib.applet.i.report.EventRecorder
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.StreamUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Fino小程序下载器
 *
 * @desc Fino小程序下载器
 */
class AppletDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Built on first use and then shared by every applet and subpackage download of this instance;
     * each of the connect, read and write timeouts is 100 seconds, and the logging interceptor
     * receives the config's debug flag.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Re-evaluated on every access by calling StoreManager.init with the application, so no store
     * reference is held by this class.
     */
    private val store: StoreManager
        get() = StoreManager.init(application)

    private val appletDao: AppletStore
        get() = store.appletStore

    /**
     * 获取本地已下载的小程序，包文件不完整时返回null
     */
    fun getDownloadedApplet(appletId: String?, appletType: String?): FinApplet? {
        // A blank id or type returns null before the store is queried.
        if (appletId.isNullOrBlank() || appletType.isNullOrBlank()) {
            return null
        }
        // A missing record also yields null.
        val finApplet = appletDao.loadApplet(appletId, FinAppletType.parse(appletType), true) ?: return null
        // Applets with subpackages only need a framework version; single-archive applets also need
        // a path naming this applet's archive and must pass x.w on that path.
        if (!finApplet.packages.isNullOrEmpty()) {
            if (finApplet.frameworkVersion == null) {
                return null
            }
        } else {
            val path = finApplet.path
            // Because && binds tighter than ||, the suffix test rejects only a path that ends with
            // neither name; for appletId "abc", both ".../abc.zip" and ".../abc.ftpkg.z" pass it.
            if (path.isNullOrEmpty() || finApplet.frameworkVersion == null
                || !path.endsWith("$appletId.zip") && !path.endsWith("$appletId.ftpkg.z")
                || !x.w(path)
            ) {
                return null
            }
        }
        return finApplet
    }

    /**
     * 下载App

     */
    fun downloadApplet(
        requestCode: Int,
        finApplet: FinApplet,
        frameworkVersion: String?, callback: FinCallback<File>
    ) {
        // A non-empty ftpkgUrl replaces url, and the flag set here later switches the archive file
        // name and makes verification use SHA-256 against ftpkgSha256 instead of MD5 against
        // fileMd5.
        var appletUrl = finApplet.url.nullToEmpty()
        var appletIsFtpkg = false
        if (!TextUtils.isEmpty(finApplet.ftpkgUrl)) {
            appletUrl = finApplet.ftpkgUrl
            appletIsFtpkg = true
        }
        // With no usable URL the caller gets code 12012 at once; no request is built and
        // RequestDeduplicator is never involved.
        if (appletUrl.isBlank()) {
            callback.onError(
                12012,
                application.getLocalResString(R.string.fin_applet_applet_url_null)
                    .nullToEmpty()
            )
            return
        }
        val groupId = finApplet.groupId.nullToEmpty()

        // Every download request carries the store's sdkKey, fingerprint and cryptType headers
        // plus the applet's group as organId, which is empty when groupId is null.
        val request = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", groupId)
            .url(appletUrl)
            .build()
        // The FinRequest bundles the URL, the built request and the caller's callback; results
        // reach that callback through RequestDeduplicator.
        val finRequest = FinRequest(appletUrl, request, callback)

        // The download is not called directly but from inside the block handed to
        // requestWithoutDuplicate.
        RequestDeduplicator.requestWithoutDuplicate(finRequest) {
            downloadAppletFile(
                requestCode,
                finApplet,
                appletUrl,
                frameworkVersion,
                appletIsFtpkg,
                finRequest
            )
        }
    }

    /**
     * Enqueues the request asynchronously; every outcome ends in either
     * onRequestWithoutDuplicateSuccess with the final file or retryDownloadApplet with an error
     * code and message.
     */
    private fun downloadAppletFile(
        requestCode: Int,
        finApplet: FinApplet,
        appletUrl: String,
        frameworkVersion: String?,
        appletIsFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        // Digests are normalised to empty strings so that a missing expected value later disables
        // verification instead of failing it.
        val appletId = finApplet.id.nullToEmpty()
        val appletFileMd5 = finApplet.fileMd5.nullToEmpty()
        val appletFtpkgSha256 = finApplet.ftpkgSha256.nullToEmpty()
        FLog.d(TAG, "downloadApplet frameworkVersion:$frameworkVersion;finRequest:$finRequest")
        logDownloadRequest(
            appletId = appletId,
            url = appletUrl
        )
        // Both callbacks run on OkHttp's dispatcher thread, so the file writes and digest
        // computation below happen off the calling thread.
        client.newCall(finRequest.request).enqueue(object : Callback {

            // A transport failure is logged, handed to the retry path with code 12024, and then
            // reported as a download-failure event.
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = e.message.nullToEmpty()
                logDownloadResponse(
                    success = false,
                    appletId = appletId,
                    url = appletUrl,
                    file = null,
                    errMsg = errMsg
                )
                retryDownloadApplet(
                    requestCode,
                    12024,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_applet_file_failed
                    ),
                    finApplet,
                    appletUrl,
                    frameworkVersion,
                    appletIsFtpkg,
                    finRequest
                )
                // Reporting happens after the failure has been passed on; reportAppletEvent
                // records only release-type applets of an online store.
                reportAppletEvent(
                    finApplet.appletType,
                    appletId,
                    finApplet.version,
                    finApplet.sequence,
                    finApplet.inGrayRelease,
                    frameworkVersion,
                    finApplet.groupId,
                    appletUrl,
                    errMsg,
                    requestCode
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code
                FLog.d(TAG, "statusCode : $statusCode")
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to the ApiError branch.
                if (statusCode == 200) {
                    // Uses the same store name, id, type, version and applet MD5 that
                    // saveResponseToFile uses, so the temporary file and the final file end up in
                    // this one directory.
                    val archivePath = StorageUtil.getDownloadingAppletDir(
                        application,
                        finStoreConfig.storeName,
                        appletId,
                        finApplet.appletType.nullToEmpty(),
                        finApplet.version.nullToEmpty(),
                        appletFileMd5
                    )
                    // If the directory cannot be created, opening the output stream in
                    // saveResponseToFile throws, the save returns null, and the retry path below
                    // is taken.
                    val dir = File(archivePath)
                    if (!dir.exists()) {
                        try {
                            dir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The name depends on the ftpkg flag, so an ftpkg archive and a plain archive
                    // of the same applet get different files.
                    val fileName = FileUtil.getDownloadedAppletArchiveFileName(appletId, appletIsFtpkg)
                    val resultFile = saveResponseToFile(
                        response,
                        finRequest,
                        appletId,
                        appletUrl,
                        fileName,
                        finApplet.appletType.nullToEmpty(),
                        finApplet.version.nullToEmpty(),
                        appletFileMd5
                    )
                    // A null result (write error or empty body) or a zero-length file is treated
                    // as a failed download.
                    if (resultFile != null && resultFile.length() > 0) {
                        // The expected and the computed digest are chosen by the same flag: for
                        // ftpkg, the file's SHA-256 against ftpkgSha256; otherwise its MD5 against
                        // fileMd5.
                        val md5 = if (appletIsFtpkg) appletFtpkgSha256 else appletFileMd5
                        val fileMd5 = if (appletIsFtpkg) FileUtil.getFileSha256(resultFile) else FileUtil.getFileMd5(resultFile)
                        // An empty expected digest skips the check; otherwise the comparison is
                        // exact string equality, so the stored digest must match FileUtil's output
                        // format character for character.
                        if (md5.isNotEmpty() && md5 != fileMd5) {
                            // md5校验失败
                            logDownloadResponse(
                                success = false,
                                appletId = appletId,
                                url = appletUrl,
                                file = fileName,
                                errMsg = application.getLocalResString(
                                    R.string.fin_applet_applet_md5_failed
                                )
                            )
                            retryDownloadApplet(
                                requestCode,
                                12018,
                                application.getLocalResString(
                                    R.string.fin_applet_applet_md5_failed
                                ).nullToEmpty(),
                                finApplet,
                                appletUrl,
                                frameworkVersion,
                                appletIsFtpkg,
                                finRequest
                            )
                            return
                        }
                        // The final path is the temporary path without its ".downloading" suffix;
                        // any file already there is removed first, because File.renameTo is not
                        // guaranteed to replace an existing target.
                        val file = File(buildArchivePath(archivePath, fileName))
                        if (file.exists()) {
                            file.delete()
                        }
                        // The renamed file, not the temporary one, is what the deduplicator
                        // receives on success; a failed rename goes to the retry path with code
                        // 12024.
                        if (resultFile.renameTo(file)) {
                            logDownloadResponse(
                                success = true,
                                appletId = appletId,
                                url = appletUrl,
                                file = file.name,
                                errMsg = null
                            )
                            RequestDeduplicator
                                .onRequestWithoutDuplicateSuccess(finRequest, file)
                        } else {
                            // 重命名失败
                            retryDownloadApplet(
                                requestCode,
                                12024,
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_download_applet_file_failed
                                ),
                                finApplet,
                                appletUrl,
                                frameworkVersion,
                                appletIsFtpkg,
                                finRequest
                            )
                        }
                    } else {
                        // 下载文件失败
                        retryDownloadApplet(
                            requestCode,
                            12024,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_applet_file_failed
                            ),
                            finApplet,
                            appletUrl,
                            frameworkVersion,
                            appletIsFtpkg,
                            finRequest
                        )
                    }
                } else {
                    // 非200的响应
                    val apiError = ApiError.convert(response)
                        .translateSpecificError(
                            12024,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_applet_file_failed
                            ),
                            application
                        )
                    // ApiError converts the non-200 response, with 12024 and the generic
                    // download-failure text passed to translateSpecificError; the resulting local
                    // code and message drive both the retry and the event report.
                    val errMsg = apiError.getErrorMsg(application).nullToEmpty()
                    logDownloadResponse(
                        success = false,
                        appletId = appletId,
                        url = appletUrl,
                        file = null,
                        errMsg = errMsg
                    )
                    retryDownloadApplet(
                        requestCode,
                        apiError.getErrorLocalCode(application),
                        errMsg,
                        finApplet,
                        appletUrl,
                        frameworkVersion,
                        appletIsFtpkg,
                        finRequest
                    )
                    reportAppletEvent(
                        finApplet.appletType,
                        appletId,
                        finApplet.version,
                        finApplet.sequence,
                        finApplet.inGrayRelease,
                        frameworkVersion,
                        finApplet.groupId,
                        appletUrl,
                        errMsg,
                        requestCode
                    )
                }
            }
        })
    }

    /**
     * Passes the code and message to onRequestWithoutDuplicateFailure along with a block that
     * reruns downloadAppletFile using the FinRequest handed to that block, so a restart may run
     * with a different request object than the one that failed.
     */
    private fun retryDownloadApplet(
        requestCode: Int,
        code: Int,
        msg: String,
        finApplet: FinApplet,
        appletUrl: String,
        frameworkVersion: String?,
        appletIsFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        RequestDeduplicator.onRequestWithoutDuplicateFailure(code, msg, finRequest) {
            downloadAppletFile(
                requestCode,
                finApplet,
                appletUrl,
                frameworkVersion,
                appletIsFtpkg,
                it
            )
        }
    }

    /**
     * 将路径与文件名拼为下载文件存放路径
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        // Removes at most one trailing slash before joining, so "a/b/" and "a/b" with "x.zip" both
        // give "a/b/x.zip".
        return archivePath.removeSuffix("/") + "/" + archiveFileName
    }

    /**
     * 下载分包
     *
     * @param appletInfo 需要下载的小程序
     * @param pack 分包

     */
    fun downloadPackage(
        appletInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    ) {
        // Converts the FinAppInfo to a FinApplet and always passes preDownloadPackage as false.
        downloadPackageFrom(
            appletInfo.from, false, appletInfo.frameworkVersion, appletInfo.toFinApplet(),
            pack, callback
        )
    }

    fun downloadPackageFrom(
        from: Int,
        preDownloadPackage: Boolean,
        frameworkVersion: String?,
        finApplet: FinApplet, pack: Package, callback: FinCallback<File>
    ) {
        val appletId = finApplet.id.nullToEmpty()
        // Declared as a non-null String, so the applet's fileMd5 is expected to be set on this
        // path.
        val fileMD5: String = finApplet.fileMd5
        dispatchPackageDownload(
            from,
            preDownloadPackage,
            finApplet,
            appletId,
            finApplet.version,
            finApplet.sequence,
            finApplet.appletType,
            fileMD5,
            finApplet.inGrayRelease,
            frameworkVersion,
            finApplet.groupId,
            pack,
            finApplet.extraData,
            callback
        )
    }

    /**
     * Validates the subpackage URL and name, builds the request, and inside
     * requestWithoutDuplicate routes local-interface applets to their handler and all others to
     * the HTTP download.
     */
    private fun dispatchPackageDownload(
        from: Int,
        preDownloadPackage: Boolean,
        finApplet: FinApplet,
        appletId: String,
        version: String?,
        sequence: Int?,
        appletType: String?,
        fileMD5: String,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pack: Package,
        extraData: Map<String, Any?>?,
        callback: FinCallback<File>
    ) {
        // Same preference as for whole applets: a non-empty ftpkgUrl wins and marks the package as
        // ftpkg.
        var packageUrl = pack.fileUrl.nullToEmpty()
        var isFtpkg = false
        if (!TextUtils.isEmpty(pack.ftpkgUrl)) {
            packageUrl = pack.ftpkgUrl.toString()
            isFtpkg = true
        }
        // A blank URL fails with 12013 and a blank package name with 12014, both before any
        // request exists.
        if (packageUrl.isBlank()) {
            val errMsg =
                application.getLocalResString(
                    R.string.fin_applet_error_code_applet_subpackage_download_url_invalid
                ).nullToEmpty()
            callback.onError(12013, errMsg)
            return
        }
        val packageName = pack.name
        if (packageName.isNullOrBlank()) {
            val errMsg =
                application.getLocalResString(
                    R.string.fin_applet_error_code_applet_subpackage_filename_invalid
                ).nullToEmpty()
            callback.onError(12014, errMsg)
            return
        }
        // For package name "sub1" this gives "sub1.ftpkg.z" when the ftpkg URL is used and
        // "sub1.zip" otherwise.
        val fileName = if (isFtpkg) {
            "${packageName}.ftpkg.z"
        } else {
            "${packageName}.zip"
        }

        val builder = Request.Builder().addCommonHeaders(
            finStoreConfig.sdkKey, finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        )
        // A null groupId becomes an empty organId header.
        builder.addHeader("organId", groupId.nullToEmpty()).url(packageUrl)
        val request = builder.build()
        val finRequest = FinRequest(packageUrl, request, callback)
        RequestDeduplicator.requestWithoutDuplicate(finRequest) {
            // The decision is made when the block runs, using the FinApplet passed in.
            if (finApplet.isLocalInterfaceApplet()) {
                downloadLocalInterfaceSubpackage(
                    finApplet,
                    appletId,
                    appletType.nullToEmpty(),
                    version.nullToEmpty(),
                    fileMD5,
                    pack,
                    packageUrl,
                    fileName,
                    extraData,
                    finRequest,
                    callback
                )
            } else {
                downloadSubpackage(
                    from,
                    finApplet,
                    appletId,
                    version,
                    sequence,
                    appletType,
                    fileMD5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    packageUrl,
                    fileName,
                    isFtpkg,
                    preDownloadPackage,
                    finRequest)
            }
        }
    }

    /**
     * The loaded handler writes the package into outputFile itself; this method prepares its
     * inputs, then checks the file and reports the result through RequestDeduplicator.
     */
    private fun downloadLocalInterfaceSubpackage(
        finApplet: FinApplet,
        appletId: String,
        appType: String,
        version: String,
        fileMD5: String?,
        pack: Package,
        packageUrl: String,
        fileName: String,
        extraData: Map<String, Any?>?,
        finRequest: FinRequest<File>,
        callback: FinCallback<File>
    ) {
        val handlerClass: String = finAppConfig.localInterfaceAppletHandlerClass
        // A handler that cannot be loaded fails with 13021, and the block handed over would rerun
        // this whole method, including the load attempt.
        val handler = LocalHandlerLoader.loadHandler(handlerClass)
        if (handler == null) {
            RequestDeduplicator.onRequestWithoutDuplicateFailure(
                13021,
                application.getLocalResString(
                    R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                ),
                finRequest
            ) {
                downloadLocalInterfaceSubpackage(
                    finApplet, appletId, appType, version, fileMD5, pack, packageUrl, fileName,
                    extraData, it, callback)
            }
            return
        }
        // The app type is set only when non-blank, so an empty type leaves the request's default
        // in place.
        val req = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appletId)
        if (appType.isNotBlank()) {
            req.setAppType(FinAppletType.parse(appType))
        }
        // The extra-data map is only cast to the mutable type the request expects; the entries are
        // passed on as they are.
        @Suppress("UNCHECKED_CAST")
        req.setExtraData(extraData as MutableMap<String, Any>?)

        val appletInfo = AppletInfoConverter.toFetchAppletInfo(finApplet)
        // Copies the package's fields into the SDK model, turning null page entries into empty
        // strings.
        val fetchPackage = FetchPackage(
            pack.fileMd5,
            pack.fileUrl,
            pack.filename,
            pack.ftpkgUrl,
            pack.ftpkgSha256,
            pack.independent,
            pack.name,
            pack.pages?.map { it.nullToEmpty() },
            pack.root
        )
        // The same downloading directory as the HTTP subpackage path, keyed by the applet's MD5
        // rather than the package's.
        val appletDownloadingDir: String = StorageUtil.getDownloadingAppletDir(
            application,
            finStoreConfig.storeName,
            appletId,
            appType,
            version,
            fileMD5
        )
        // Only the package MD5 is checked for local-interface downloads, whichever URL the package
        // carries; an empty value skips the check.
        val packMd5 = pack.fileMd5.nullToEmpty()
        val appletDownloadingDirFile = File(appletDownloadingDir)
        if (!appletDownloadingDirFile.exists()) {
            try {
                appletDownloadingDirFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Unlike the HTTP path, the handler writes straight to the final name with no
        // ".downloading" file.
        val outputFile = File(buildArchivePath(appletDownloadingDir, fileName))
        FLog.d(TAG, "downloadLocalInterfaceSubpackage, $appletId, ${pack.filename}")
        handler.downloadApplet(
            application,
            req,
            appletInfo,
            fetchPackage,
            outputFile,
            object : FinCallback<String> {
                override fun onSuccess(password: String?) {
                    var errorMsg: String? = null
                    // 10010 is the code for a missing output file and is replaced by 12019 only
                    // when the MD5 comparison fails.
                    var errorCode: Int = 10010
                    var matchResult = true
                    if (!outputFile.exists()) {
                        matchResult = false
                        errorMsg = application.getLocalResString(R.string.fat_file_not_exist)
                        errorCode = 10010
                    } else if (packMd5.isNotEmpty()) {
                        val pFileMd5 = FileUtil.getFileMd5(outputFile)
                        if (pFileMd5 != packMd5) {
                            matchResult = false
                            errorCode = 12019
                            errorMsg = application.getLocalResString(
                                R.string.fin_applet_error_code_applet_subpackage_check_md5_failed
                            ).nullToEmpty()
                        }
                    }
                    // A missing file or MD5 mismatch goes to onRequestWithoutDuplicateFailure with
                    // a block that reruns this method with the FinRequest it is given.
                    if (!matchResult) {
                        // 文件不存在或md5校验失败
                        RequestDeduplicator
                            .onRequestWithoutDuplicateFailure(
                                errorCode,
                                errorMsg,
                                finRequest
                            ) {
                                downloadLocalInterfaceSubpackage(
                                    finApplet,
                                    appletId,
                                    appType,
                                    version,
                                    fileMD5,
                                    pack,
                                    packageUrl,
                                    fileName,
                                    extraData,
                                    it,
                                    callback
                                )
                            }
                    } else {
                        FLog.d(TAG, "downloadLocalInterfaceSubpackage success, $appletId, ${pack.filename}")
                        // The password from the handler is stored on the Package before success is
                        // reported, so code reading pack after the callback sees it.
                        pack.password = password
                        RequestDeduplicator
                            .onRequestWithoutDuplicateSuccess(finRequest, outputFile)
                    }
                }

                // Handler errors keep the handler's own code, with a null message turned into an
                // empty string.
                override fun onError(code: Int, msg: String?) {
                    FLog.e(TAG, "downloadLocalInterfaceSubpackage error, $appletId, ${pack.filename},$msg")
                    RequestDeduplicator.onRequestWithoutDuplicateFailure(
                        code,
                        msg.nullToEmpty(),
                        finRequest
                    ) {
                        downloadLocalInterfaceSubpackage(
                            finApplet, appletId, appType, version, fileMD5, pack, packageUrl, fileName,
                            extraData, it, callback)
                    }
                }

                // Progress goes straight to the callback parameter rather than through finRequest.
                override fun onProgress(progressType: Int, data: String) {
                    callback.onProgress(progressType, data)
                }
            }
        )
    }

    /**
     * Downloads one subpackage over HTTP unless its final file already exists; results and retries
     * go through RequestDeduplicator like the whole-applet path.
     */
    private fun downloadSubpackage(
        from: Int,
        finApplet: FinApplet,
        appletId: String,
        version: String?,
        sequence: Int?,
        appType: String?,
        fileMD5: String?,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pack: Package,
        packageUrl: String,
        fileName: String,
        isFtpkg: Boolean,
        preDownloadPackage: Boolean,
        finRequest: FinRequest<File>
    ) {
        FLog.d(TAG, "downloadSubpackage finRequest : $finRequest")
        val appletDownloadingDir = StorageUtil.getDownloadingAppletDir(
            application, finStoreConfig.storeName, appletId,
            appType.nullToEmpty(), version.nullToEmpty(), fileMD5
        )
        // The final file is built by plain concatenation of the directory string and the file
        // name, and verifyAndRenameSubpackage renames the download to this same File.
        val appletDownloadingDirFile = File("$appletDownloadingDir$fileName")
        // An existing final file is reported as success without any request and without a digest
        // check.
        if (appletDownloadingDirFile.exists()) {
            FLog.d(TAG, "downloadSubpackage $fileName already exist")
            RequestDeduplicator
                .onRequestWithoutDuplicateSuccess(finRequest, appletDownloadingDirFile)
            return
        }

        logDownloadRequest(
            appletId,
            packageUrl
        )

        client.newCall(finRequest.request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = e.message.nullToEmpty()
                logDownloadResponse(
                    success = false,
                    appletId = appletId,
                    url = packageUrl,
                    file = null,
                    errMsg = errMsg
                )
                // Transport failures use code 12017 and the generic subpackage-failure message,
                // then report a failure event tagged with from.
                retryDownloadSubpackage(
                    from, 12017,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_applet_subpackage_failed
                    ).nullToEmpty(),
                    finApplet,
                    appletId,
                    version,
                    sequence,
                    appType,
                    fileMD5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    packageUrl,
                    fileName,
                    isFtpkg,
                    preDownloadPackage,
                    finRequest
                )
                reportAppletEvent(
                    appType,
                    appletId,
                    version,
                    sequence,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    packageUrl,
                    errMsg,
                    from
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code
                FLog.d(TAG, "statusCode : $statusCode")
                if (statusCode == 200) {
                    // The expected digest follows the ftpkg flag: ftpkgSha256 for ftpkg packages,
                    // fileMd5 otherwise; verifyAndRenameSubpackage picks the matching algorithm.
                    val md5 = if (isFtpkg) {
                        pack.ftpkgSha256.nullToEmpty()
                    } else {
                        pack.fileMd5.nullToEmpty()
                    }
                    // The temporary file lands in the same directory as appletDownloadingDirFile
                    // because both use the applet's type, version and MD5.
                    val resultFile = saveResponseToFile(
                        response,
                        finRequest,
                        appletId,
                        packageUrl,
                        fileName,
                        appType.nullToEmpty(),
                        version.nullToEmpty(),
                        fileMD5
                    )
                    verifyAndRenameSubpackage(
                        from,
                        resultFile,
                        appletDownloadingDirFile,
                        finApplet,
                        appletId,
                        version,
                        sequence,
                        appType,
                        fileMD5,
                        md5,
                        isFtpkg,
                        inGrayRelease,
                        groupId,
                        fileName,
                        pack,
                        packageUrl,
                        frameworkVersion,
                        finRequest,
                        preDownloadPackage
                    )
                } else {
                    // 下载失败
                    val apiError = ApiError.convert(response)
                        .translateSpecificError(
                            12017,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_applet_subpackage_failed
                            ).nullToEmpty(),
                            application
                        )
                    // As for whole applets, the translated ApiError supplies the code and message
                    // for both the retry and the event report, with 12017 as the subpackage
                    // default.
                    val errMsg = apiError.getErrorMsg(application).nullToEmpty()
                    logDownloadResponse(
                        success = false,
                        appletId = appletId,
                        url = packageUrl,
                        file = null,
                        errMsg = errMsg
                    )
                    retryDownloadSubpackage(
                        from,
                        apiError.getErrorLocalCode(application),
                        errMsg,
                        finApplet,
                        appletId,
                        version,
                        sequence,
                        appType,
                        fileMD5,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        pack,
                        packageUrl,
                        fileName,
                        isFtpkg,
                        preDownloadPackage,
                        finRequest
                    )
                    reportAppletEvent(
                        appType,
                        appletId,
                        version,
                        sequence,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        packageUrl,
                        errMsg,
                        from
                    )
                }
            }
        })
    }

    /**
     * Streams the response body into "<downloading dir>/<fileName>.downloading" and returns that
     * temporary file, or null on any error or an empty body; renaming is left to the caller.
     */
    private fun saveResponseToFile(
        response: Response,
        finRequest: FinRequest<File>,
        appletId: String,
        packageUrl: String,
        fileName: String,
        appType: String,
        version: String,
        fileMD5: String?
    ): File? {
        val appletDownloadingDir: String = StorageUtil.getDownloadingAppletDir(
            application, finStoreConfig.storeName, appletId, appType, version, fileMD5
        )
        val appletDownloadingDirFile = File(appletDownloadingDir)
        if (!appletDownloadingDirFile.exists()) {
            try {
                appletDownloadingDirFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var input: InputStream? = null
        var output: FileOutputStream? = null
        var downloadingFile: File? = null
        try {
            // For file name "sub1.zip" this writes "sub1.zip.downloading"; listOldArchives skips
            // such names when the applet has packages.
            val file = File(buildArchivePath(appletDownloadingDir, fileName) + ".downloading")
            downloadingFile = file
            //写出
            input = response.body!!.byteStream()
            // OkHttp reports -1 when the length is unknown, and toInt truncates lengths beyond Int
            // range, so totalLen in progress events may be -1 or wrong for very large bodies.
            val totalLen = response.body!!.contentLength().toInt()
            output = FileOutputStream(file)
            val buffer = ByteArray(4096)
            var writtenLen = 0
            var bytes: Int
            //向下游写同时记录向下游写了多少进度
            var preCalTime = 0L
            // read returns -1 only at end of stream, so a zero-byte read just loops again.
            while (input.read(buffer).also { bytes = it } >= 0) {
                output.write(buffer, 0, bytes)
                writtenLen += bytes
                // Progress is computed only when the FinRequest has a callback.
                finRequest.callback?.let {
                    val curTime = System.currentTimeMillis()
                    // The first chunk only records a start time; later chunks emit when at least
                    // 500 ms have passed since the last emission, e.g. chunks at 0, 300 and 650 ms
                    // emit once, at 650, which becomes the new baseline.
                    if (preCalTime == 0L) {
                        preCalTime = curTime
                    } else {
                        val stepTime = 500L
                        if (curTime - preCalTime >= stepTime) {
                            // The response status code is passed as the progress type, so it is
                            // always 200 here.
                            it.onProgress(
                                response.code,
                                JSONObject().apply {
                                    put("totalLen", totalLen)
                                    put("writtenLen", writtenLen)
                                }.toString()
                            )
                            preCalTime = curTime
                        }
                    }
                }
            }

            output.flush()
            // An empty body is deleted and treated as a failure rather than returned as a valid
            // archive.
            if (file.length() <= 0) {
                file.delete()
                return null
            }
            return file
        } catch (t: Throwable) {
            t.printStackTrace()
            logDownloadResponse(
                success = false,
                appletId = appletId,
                url = packageUrl,
                file = fileName,
                errMsg = t.localizedMessage
            )
            downloadingFile?.delete()
            return null
        } finally {
            // Both streams are closed on every exit path, including the early returns above.
            StreamUtils.closeQuietly(input, output)
        }
    }

    //校验分包md5并且重命名文件
    private fun verifyAndRenameSubpackage(
        from: Int,
        resultFile: File?,
        appletDownloadingDirFile: File,
        finApplet: FinApplet,
        appletId: String,
        version: String?,
        sequence: Int?,
        appType: String?,
        fileMD5: String?,
        md5: String,
        isFtpkg: Boolean,
        inGrayRelease: Boolean?,
        groupId: String?,
        fileName: String,
        pack: Package,
        packageUrl: String,
        frameworkVersion: String?,
        finRequest: FinRequest<File>,
        preDownloadPackage: Boolean
    ) {
        // A null or empty temporary file goes straight to the retry path with code 12017.
        if (resultFile != null && resultFile.length() > 0) {
            // SHA-256 for ftpkg packages and MD5 otherwise, matching how md5 was chosen in
            // downloadSubpackage.
            val fileMd5 = if (isFtpkg) FileUtil.getFileSha256(resultFile)
            else FileUtil.getFileMd5(resultFile)
            // On mismatch the temporary file is deleted before retrying with 12019, so a rerun
            // starts from a fresh download.
            if (md5.isNotEmpty() && fileMd5 != md5) {
                resultFile.delete()
                // md5校验失败
                logDownloadResponse(
                    success = false,
                    appletId = appletId,
                    url = packageUrl,
                    file = fileName,
                    errMsg = application.getLocalResString(
                        R.string.fin_applet_error_code_applet_subpackage_check_md5_failed
                    ).nullToEmpty()
                )
                retryDownloadSubpackage(
                    from,
                    12019,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_applet_subpackage_check_md5_failed
                    ).nullToEmpty(),
                    finApplet,
                    appletId,
                    version,
                    sequence,
                    appType,
                    fileMD5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    packageUrl,
                    fileName,
                    isFtpkg,
                    preDownloadPackage,
                    finRequest
                )
                return
            }
            // A stale final file is removed first so renameTo can put the verified download in its
            // place.
            if (appletDownloadingDirFile.exists()) {
                appletDownloadingDirFile.delete()
            }
            if (resultFile.renameTo(appletDownloadingDirFile)) {
                logDownloadResponse(
                    success = true,
                    appletId = appletId,
                    url = packageUrl,
                    file = fileName,
                    errMsg = null
                )
                RequestDeduplicator
                    .onRequestWithoutDuplicateSuccess(finRequest, appletDownloadingDirFile)
            } else {
                // 重命名失败
                retryDownloadSubpackage(
                    from,
                    12017,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_applet_subpackage_failed
                    ).nullToEmpty(),
                    finApplet,
                    appletId,
                    version,
                    sequence,
                    appType,
                    fileMD5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    pack,
                    packageUrl,
                    fileName,
                    isFtpkg,
                    preDownloadPackage,
                    finRequest
                )
            }
        } else {
            // 下载失败
            retryDownloadSubpackage(
                from,
                12017,
                application.getLocalResString(
                    R.string.fin_applet_error_code_download_applet_subpackage_failed
                ).nullToEmpty(),
                finApplet,
                appletId,
                version,
                sequence,
                appType,
                fileMD5,
                inGrayRelease,
                frameworkVersion,
                groupId,
                pack,
                packageUrl,
                fileName,
                isFtpkg,
                preDownloadPackage,
                finRequest
            )
        }
    }

    /**
     * Hands the failure to RequestDeduplicator with a block that reruns downloadSubpackage with
     * every original argument except the FinRequest, which comes from the block's parameter.
     */
    private fun retryDownloadSubpackage(
        from: Int,
        code: Int,
        msg: String?,
        finApplet: FinApplet,
        appletId: String,
        version: String?,
        sequence: Int?,
        appType: String?,
        fileMD5: String?,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pack: Package,
        packageUrl: String,
        fileName: String,
        isFtpkg: Boolean,
        preDownloadPackage: Boolean,
        finRequest: FinRequest<File>
    ) {
        RequestDeduplicator.onRequestWithoutDuplicateFailure(code, msg, finRequest) {
            downloadSubpackage(
                from, finApplet, appletId, version, sequence, appType, fileMD5, inGrayRelease,
                frameworkVersion, groupId, pack, packageUrl, fileName, isFtpkg, preDownloadPackage,
                it
            )
        }
    }

    /**
     * Records a download-failure event with the current time, the store's API server and the given
     * source value.
     */
    private fun reportAppletEvent(
        appType: String?, appId: String?, version: String?, sequence: Int?,
        inGrayRelease: Boolean?, frameworkVersion: String?, groupId: String?,
        uri: String?, errMsg: String?, from: Int
    ) {
        // Only release-type applets in an online store are reported; other types and offline
        // stores record nothing.
        if (appType == "release" && !finStoreConfig.isOffline) {
            eventRecorder.recordDownloadAppletFailed(
                appId,
                version,
                sequence,
                inGrayRelease,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer,
                uri,
                errMsg,
                System.currentTimeMillis(),
                from,
                EventRecorder.RunningType.APPLET_RUNNING_DEFAULT_OR_DIRECT
            )
        }
    }

    /**
     * Returns the files under the applet's archive directory that are considered outdated, or null
     * when the applet, its id, type or MD5 is missing or the archive directory is absent.
     */
    private fun listOldArchives(finApplet: FinApplet?): List<File>? {
        finApplet ?: return null
        val appletId = finApplet.id
        if (appletId.isNullOrBlank()) {
            return null
        }
        val appletType = finApplet.appletType
        if (appletType.isNullOrBlank()) {
            return null
        }
        val appletFileMd5 = finApplet.fileMd5
        if (appletFileMd5.isNullOrBlank()) {
            return null
        }

        val appletArchiveDirFile = StorageUtil.getAppletArchiveDir(
            application, finStoreConfig.storeName, appletId
        )

        if (!appletArchiveDirFile.exists() || !appletArchiveDirFile.isDirectory) {
            return null
        }
        // Only subdirectories whose names equal a FinAppletType value are examined; other entries
        // are ignored.
        val typeDirs = appletArchiveDirFile.listFiles(AppletTypeDirFilter)
        if (typeDirs.isNullOrEmpty()) {
            return null
        }
        val version = finApplet.version
        val packages = finApplet.packages
        val oldFilesList = typeDirs.map { typeDir ->
            val packageType = typeDir.name
            // The filter returns true for files to treat as old; the result of each type directory
            // is later flattened into one list.
            FileUtils.listAllFiles(typeDir) { file ->
                if (file == null) {
                    return@listAllFiles false
                }
                val filePath = file.absolutePath
                val result = if (!packages.isNullOrEmpty()) {
                    // With subpackages, in-progress ".downloading" files are always kept.
                    if (filePath.endsWith(".downloading")) {
                        false
                    } else if (packageType == appletType) {
                        // The predicate ignores the package it is given, so with a non-empty list
                        // this is true exactly when the path lacks "<version>/<fileMd5>/"; with
                        // version "2.0.1" and MD5 "ab12", ".../release/2.0.1/ab12/main.zip" is
                        // kept and ".../release/2.0.0/cd34/main.zip" is old.
                        packages.firstOrNull {
                            filePath.contains("${version}/${appletFileMd5}/")
                        } == null
                    } else { // 大类型不相同
                        // Files in another type's directory are old unless that directory is
                        // release or trial.
                        return@listAllFiles packageType != FinAppletType.RELEASE.value
                            && packageType != FinAppletType.TRIAL.value
                    }
                } else {
                    // Without subpackages, files of the same type are old when they sit outside
                    // the current version and MD5 directory, and files of every other type are
                    // kept.
                    if (packageType == appletType) {
                        !filePath.contains("${version}/${appletFileMd5}/")
                    } else { // 大类型不相同
                        return@listAllFiles false
                    }
                }
                result
            }
        }

        val oldFiles = oldFilesList.flatten()
        val logStr = oldFiles.map(File::getAbsolutePath)
        FLog.d(TAG, "getOldAppletArchiveFiles $logStr")
        return oldFiles
    }

    /**
     * Deletes whatever listOldArchives returns, passing null to FileUtils.deleteFiles when nothing
     * could be listed.
     */
    fun cleanOldArchives(finApplet: FinApplet?) {
        val oldFiles = listOldArchives(finApplet)
        FileUtils.deleteFiles(oldFiles)
    }

    companion object {
        const val TAG = "FinAppDownloader"

    }

    private object AppletTypeDirFilter : FilenameFilter {

        override fun accept(dir: File?, name: String): Boolean {
            // Accepts a name only when it equals the value of some FinAppletType, which limits
            // listOldArchives to known type directories.
            return FinAppletType.values().any { name == it.value }
        }

    }

}
