/*
 * Works out which applet packages a page needs and gets each one onto disk and unpacked before the
 * page loads. initPackages and getPackages map a page path or root to a Package from the applet
 * info, put the main __APP__ package ahead of a dependent subpackage, and call getPackage for each
 * in turn. getPackage picks a source by applet kind (APK assets, a host factory or the
 * downloader), checks any cached archive by hash, unpacks it, and reports codes 101 to 104 as
 * progress. Mini-games go through getGameEntryPackage and loadGameSubpackage instead. Two sets
 * record which package scripts the service engine received and which finished loading.
 */
package com.syvonix.lib.applet.subpackage

import android.app.Activity
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.game.pack.GamePackageHelper
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.report.event.reportEvent
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.stripResourceSuffix
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault

/**
 * Holds per-applet package state for one host activity. Paths, the downloader, the app info and
 * the package list are read through host on each access, so they follow whatever applet info the
 * host holds at that moment.
 */
class PackageManager2(
    private val hostActivity: Activity,
    private val host: Host
) {
    /**
     * Set by the caller through setSubPackageEnabled. When false, getPackages only checks that the
     * page file exists in the source directory, and engineOption returns null.
     */
    private var subPackageEnabled: Boolean = false
    /**
     * Becomes true once parsePackagePages has run. The page index is built on the first
     * findPackageByPagePath call and is not rebuilt if the package list changes later.
     */
    private var pagesInitialized = false
    /**
     * Maps each package name to its page paths, with any .html, .webview.js or .appservice.js
     * suffix removed.
     */
    private val packagePages = HashMap<String, HashSet<String>>()
    /**
     * When true, getPackage uses the ftpkg archive, its SHA-256 check and the stream-directory
     * unpacker. When false, it uses the zip archive, its MD5 check and source-directory unpacking.
     */
    private var ftpkgMode = false

    /**
     * Names of scripts handed to the service engine, filled by markPackageJsLoaded and
     * markPackageJsListLoaded.
     */
    private val loadedPackageJSs by lazy {
        HashSet<String>()
    }
    /**
     * Names whose scripts finished loading, filled by markPackageJsLoadCompleted.
     * isAllPackageJsLoaded compares this set against a list or against loadedPackageJSs.
     */
    private val loadCompletedPackageJSs by lazy {
        HashSet<String>()
    }
    /**
     * Package names that getPackage treats as already available. This class only reads the set, so
     * whoever fills it decides when getPackage skips every disk check.
     */
    val loadedPackageNames by lazy {
        HashSet<String>()
    }

    /**
     * Built once from the factory class named in the host's applet config, and null when no class
     * is configured. getLocalPackage reports the null case as error 13018.
     */
    private val localPackageFactory: AbsOfflinePackageFactory? by lazy {
        val offlinePackageFactoryClass = host.finAppConfig.offlinePackageFactoryClass
        if (offlinePackageFactoryClass != null) {
            AbsOfflinePackageFactory.create(offlinePackageFactoryClass)
        } else {
            null
        }
    }

    /**
     * Not cached: each read goes through host, so the same holds for the downloader, app info and
     * package list below.
     */
    private val appConfig: AppConfig
        get() = host.appConfig

    private val packageDownloader: AppletDownloader
        get() = host.stateHolder.downloader

    private val finAppInfo: FinAppInfo
        get() = host.getFinAppInfo()

    private val appPackageList: List<Package>?
        get() = finAppInfo.packages

    /**
     * Builds packagePages. For example, assuming replacePluginUrl leaves it unchanged, page
     * 'pages/index.html' in package 'sub1' becomes the entry sub1 -> {pages/index}. Null packages,
     * packages with no page list and packages with no name add nothing. An empty or null list
     * leaves the map empty but still marks it initialized.
     */
    private fun parsePackagePages() {
        val appPackageList = appPackageList
        if (appPackageList?.isNotEmpty() == true) {
            appPackageList.forEach {
                if (it == null || it.pages == null) {
                    return@forEach
                }
                val pages = HashSet<String>()
                it.pages.forEach { page ->
                    val targetPage = appConfig.replacePluginUrl(page ?: return@forEach)
                    // Only the first matching suffix is removed. Pages with none of the three
                    // suffixes are stored unchanged.
                    when {
                        targetPage.endsWith(".html") -> pages.add(targetPage.removeSuffix(".html"))
                        targetPage.endsWith(".webview.js") -> pages.add(targetPage.removeSuffix(".webview.js"))
                        targetPage.endsWith(".appservice.js") -> pages.add(targetPage.removeSuffix(".appservice.js"))
                        else -> pages.add(targetPage)
                    }
                }
                pages.let { p ->
                    it.name?.run {
                        packagePages[this] = p
                    }
                }
            }
        }
        pagesInitialized = true
    }

    fun isSubPackageEnabled(): Boolean {
        return subPackageEnabled
    }

    /**
     * Shared unpack target for the applet's zip packages, keyed by store name, framework version
     * and app id. All zip packages of one applet version therefore land side by side here.
     */
    val miniAppSourceDir: File
        get() = StorageUtil.getMiniAppSourceDir(
            hostActivity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )

    /**
     * A null or blank name never counts as complete.
     */
    fun isPackageLoadCompleted(packName: String?): Boolean {
        return if (packName.isNullOrBlank()) {
            false
        } else {
            loadCompletedPackageJSs.contains(packName)
        }
    }

    /**
     * Whether the script was handed to the service engine (markPackageJsLoaded); its load may
     * not have completed yet.
     */
    fun isPackageJsInjected(jsName: String?): Boolean = loadedPackageJSs.contains(jsName)

    /**
     * The service engine the applet's packages ask for: the "engine" entry of the main package's
     * config ("v8" for the V8 engine); null with subpackages off or no such entry.
     */
    fun engineOption(): String? {
        if (!subPackageEnabled) {
            return null
        }
        val pack = getHomePackage() ?: return null
        return try {
            // Any failure to read or parse the main package's config, such as the file not being
            // unpacked yet, yields null.
            org.json.JSONObject(File(miniAppSourceDir, pack.getSubPackageConfigJsonFileName()).readText())
                .optString("engine").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null or blank names are ignored. A repeated name is not logged again, because add returns
     * false for it.
     */
    fun markPackageJsLoaded(packName: String?) {
        if (!packName.isNullOrBlank()) {
            if (loadedPackageJSs.add(packName)) {
                FLog.d(TAG, "onPackageJSLoad $loadedPackageJSs")
            }
        }
    }

    /**
     * Root for per-package stream directories. A blank framework version becomes '0.0.0' here,
     * whereas miniAppSourceDir and getPackageFile pass the version through unchanged.
     */
    val streamLoadDir: File
        get() {
            val frameworkVersion =
                if (TextUtils.isEmpty(finAppInfo.frameworkVersion)) "0.0.0" else finAppInfo.frameworkVersion
            return StorageUtil.getStreamLoadDir(
                hostActivity,
                finAppInfo.finStoreConfig.storeName,
                frameworkVersion,
                finAppInfo.appId
            )
        }

    /**
     * Both archive helpers fall back to the current applet info when info is null.
     */
    private fun getPackageFtpkgArchiveFile(pack: Package?, info: FinAppInfo? = null): File {
        return StorageUtil.getPackageArchiveFtpkgFile(hostActivity, info ?: finAppInfo, pack)
    }

    private fun getPackageZipArchiveFile(pack: Package?, info: FinAppInfo? = null): File {
        return StorageUtil.getPackageArchiveZipFile(hostActivity, info ?: finAppInfo, pack)
    }

    /**
     * Finds the package whose page index holds the path after stripResourceSuffix, building the
     * index on the first call. A path listed under more than one package resolves to whichever
     * HashMap entry comes first, which has no set order. Returns null for a blank path or a page
     * no package lists.
     */
    fun findPackageByPagePath(path: String?): Package? {
        val pathAfterNotSurfixed = path.stripResourceSuffix()
        if (pathAfterNotSurfixed.isBlank()) {
            return null
        }
        if (!pagesInitialized) {
            parsePackagePages()
        }
        packagePages.forEach { entry ->
            if (entry.value.contains(pathAfterNotSurfixed)) {
                // The index stores names only, so the matching Package object is looked up again
                // by name in the list.
                appPackageList!!.forEach {
                    if (it?.name == entry.key) {
                        return it
                    }
                }
            }
        }
        return null
    }

    /**
     * Matches a package by name or root. A trailing slash also tries the value with the slash
     * replaced by an underscore: 'sub/' matches a name or root of 'sub/' or 'sub_'. Null or blank
     * input, or a null list, gives null; otherwise the first match in list order wins.
     */
    fun findPackageByNameOrRoot(nameOrRoot: String?): Package? {
        if (nameOrRoot.isNullOrBlank()) {
            return null
        }

        val nameOrRootFind = if (nameOrRoot.endsWith("/")) {
            nameOrRoot.removeSuffix("/") + "_"
        } else {
            nameOrRoot
        }

        FLog.d(
            TAG,
            "checkPreDownloadSubpackages nameOrRoot : $nameOrRoot ; nameOrRootFind : $nameOrRootFind"
        )

        appPackageList?.run {
            return find { pack ->
                pack?.name == nameOrRoot || pack?.root == nameOrRoot || pack?.name == nameOrRootFind || pack?.root == nameOrRootFind
            }

        } ?: return null
    }

    /**
     * Per-package stream directory under the store, version and app id. The ftpkg unpacker writes
     * here, and loadGameSubpackage reports it as the module's location.
     */
    fun getPackageFile(packName: String?): File {
        return StorageUtil.getMiniAppStreamPackDir(
            hostActivity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId,
            packName
        )
    }

    /**
     * Zip-mode check delegated to StorageUtil. The ftpkg paths use
     * StorageUtil.isFtpkgPackageUnzipped instead.
     */
    fun isPackageUnzipped(pack: Package?): Boolean {
        return StorageUtil.isPackageUnzipped(hostActivity, finAppInfo, pack)
    }

    /**
     * Read on each getPackage call, so it must be set before the fetch it should affect.
     */
    fun setFtpkgMode(enable: Boolean) {
        ftpkgMode = enable
    }

    fun setSubPackageEnabled(enable: Boolean) {
        subPackageEnabled = enable
    }

    /**
     * Resolves the start page and fetches the packages it needs on a background thread via
     * doAsync. For local applets nothing happens and the callback is never called. Results are
     * dropped once the host activity is finishing or destroyed, and each progress code is also
     * turned into a report event.
     */
    fun initPackages(callback: FinCallback<List<Package>>?) {
        if (!finAppInfo.isLocalApplet) {
            // Path priority: the start parameter pageURL if non-blank, then rootPath, then the
            // home package's first page. The leading slash is removed so the path matches the page
            // index.
            var path = appConfig.rootPath
            val startParams = host.finAppInfo.startParams
            FLog.d(TAG, "initPackages startParams : $startParams")
            if (startParams != null) {
                val pagePath = startParams.pageURL
                if (!pagePath.isNullOrBlank()) {
                    path = pagePath
                }
            }
            path = path.removePrefix("/")
            if (path.isBlank()) {
                getHomePackage()?.apply {
                    if (pages?.isNotEmpty() == true) {
                        path = pages[0] ?: ""
                    }
                }
            }
            FLog.d(TAG, "initPackages path : $path")
            // Only a pre-check before going async: an unresolved path falls back to the home
            // package, so 13001 here means there is no home package and the path matched nothing.
            // getPackages repeats the lookup itself.
            var pack = getHomePackage()
            if (path.isNotBlank()) {
                findPackageByPagePath(path)?.run {
                    pack = this
                }
            }
            FLog.d(TAG, "initPackages pack : $pack")
            if (pack == null) {
                callback?.onError(
                    13001,
                    hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
                )
            } else {
                doAsync {
                    getPackages(path, object : FinCallback<List<Package>> {
                        override fun onSuccess(result: List<Package>) {
                            FLog.d(TAG, "initPackages getPackages onSuccess")
                            if (hostActivity.isFinishingOrDestroyed()) return
                            callback?.onSuccess(result)
                        }

                        override fun onError(code: Int, message: String?) {
                            if (hostActivity.isFinishingOrDestroyed()) return
                            callback?.onError(code, message)
                        }

                        override fun onProgress(code: Int, message: String?) {
                            if (hostActivity.isFinishingOrDestroyed()) return
                            callback?.onProgress(code, message)
                            reportSubpackageEvent(code, message)
                        }
                    })
                }
            }
        }
    }

    /**
     * Turns progress codes into events: 101 download start, 102 download done, 103 unzip start,
     * 104 unzip done. For 102 and 104 the message is split on '&', so 'sub1&20480' reports package
     * 'sub1' with packageSize 20480. Any other code reports nothing.
     */
    private fun reportSubpackageEvent(code: Int, message: String?) {
        fun report(eventName: String, packageName: String, packageSize: Long? = null) {
            host.stateHolder.reportEvent(
                eventName,
                packageName,
                success = true,
                extras = mapOf("packageSize" to packageSize)
            )
        }

        // message 形如 "分包名&文件大小"
        when (code) {
            101 -> report("download_sub_package_start", message ?: "")
            102 -> report(
                "download_sub_package_done",
                message?.let { it.substringBefore("&", it) } ?: "",
                message?.let { it.substringAfter("&", it).toLong() }
            )
            103 -> report("unzip_sub_package_start", message ?: "")
            104 -> report(
                "unzip_sub_package_done",
                message?.let { it.substringBefore("&", it) } ?: "",
                message?.let { it.substringAfter("&", it).toLong() }
            )
        }
    }

    /**
     * Returns the first non-null package named __APP__ in list order. Returns null when there is
     * no such package or no list.
     */
    fun getHomePackage(): Package? {
        var homePackage: Package? = null
        appPackageList?.run {
            for (pack in this) {
                if (pack != null && isAppPackage(pack)) {
                    homePackage = pack
                    break
                }
            }
        }
        return homePackage
    }

    fun isAppPackage(pack: Package) = pack.name == "__APP__"

    /**
     * Resolves a path to the packages it needs and fetches them. Mini-games ignore the path and
     * take the game entry route. isRoot treats the path as a package name or root instead of a
     * page path. On success the callback gets [main, target] for an ordinary subpackage, [target]
     * for the main or an independent package, or an empty list when subpackages are off.
     */
    @Synchronized
    fun getPackages(
        path: String?,
        callback: FinCallback<List<Package>>,
        isRoot: Boolean = false,
        needReport: Boolean = true
    ) {
        FLog.d(TAG, "getPackages path:$path isGame=${finAppInfo.isGame}")
        if (finAppInfo.isGame) {
            getGameEntryPackage(callback)
            return
        }
        if (path.isNullOrBlank()) {
            callback.onError(
                13001,
                hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
            )
            return
        }
        val sourceDir = miniAppSourceDir
        // 未启用分包时，直接检查源码目录下是否存在该页面文件
        if (!subPackageEnabled) {
            if (File(sourceDir, path).exists()) {
                // No packages need fetching in this mode, so success carries an empty list.
                callback.onSuccess(emptyList())
            } else {
                callback.onError(
                    13001,
                    hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
                )
            }
            return
        }

        val targetPackage =
            if (isRoot) findPackageByNameOrRoot(path) else findPackageByPagePath(path)
        if (targetPackage == null) {
            callback.onError(
                13001,
                hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
            )
            return
        }

        val isAppPackage = isAppPackage(targetPackage)
        val independent = targetPackage.independent ?: false
        FLog.d(TAG, "getPackages isAppPackage=$isAppPackage independent=$independent")

        // A non-independent subpackage depends on the main package. The main one is fetched first
        // and the target only after it succeeds; an error on the main package stops the chain.
        if (!isAppPackage && !independent) {
            val appPackage = getHomePackage()
            if (appPackage == null) {
                callback.onError(
                    13001,
                    hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
                )
                return
            }
            getPackage(appPackage, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    getPackage(
                        targetPackage,
                        object : FinCallback<Package> {
                            override fun onSuccess(result: Package?) {
                                val resultPackages = ArrayList<Package>()
                                resultPackages.add(appPackage)
                                resultPackages.add(targetPackage)
                                callback.onSuccess(resultPackages)
                            }

                            override fun onError(code: Int, message: String?) {
                                callback.onError(code, message)
                            }

                            override fun onProgress(code: Int, message: String?) {
                                callback.onProgress(code, message)
                            }
                        }
                    )
                }

                override fun onError(code: Int, message: String?) {
                    callback.onError(code, message)
                }

                override fun onProgress(code: Int, message: String?) {
                    callback.onProgress(code, message)
                }
            })
        } else {
            getPackage(targetPackage, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    val resultPackages = ArrayList<Package>()
                    resultPackages.add(targetPackage)
                    callback.onSuccess(resultPackages)
                }

                override fun onError(code: Int, message: String?) {
                    callback.onError(code, message)
                }

                override fun onProgress(code: Int, message: String?) {
                    callback.onProgress(code, message)
                }
            })
        }
    }

    /**
     * Fetches a mini-game's main package and unpacks it into the source directory, or into its
     * stream directory for ftpkg apps. An ftpkg package already marked unpacked succeeds at once.
     * Otherwise the source directory is cleared, and the archive is downloaded again unless a zip
     * with a matching MD5 is already on disk.
     */
    private fun getGameEntryPackage(callback: FinCallback<List<Package>>) {
        if (!finAppInfo.isGame) return

        if (appPackageList.isNullOrEmpty()) {
            callback.onError(
                13001,
                hostActivity.getString(R.string.fin_applet_page_not_found_notice).orEmpty()
            )
            return
        }

        // Both branches pick the first package named __APP__; the start parameters only change
        // what is logged.
        val mainPkg = appPackageList?.run {
            val startParams = host.finAppInfo.startParams
            FLog.d(TAG, "getGameEntryPackage startParams=$startParams")
            if (startParams != null) {
                var result: Package? = null
                FLog.d(
                    TAG,
                    "getGameEntryPackage path=${startParams.pageURL} packages.size=${appPackageList!!.size}"
                )
                appPackageList!!.run {
                    for (pkg in this) {
                        if (pkg == null) continue
                        FLog.d(TAG, "getGameEntryPackage pkg=$pkg")
                        if (pkg.name == "__APP__") {
                            result = pkg
                            break
                        }
                    }
                }
                result
            } else {
                appPackageList!!.find {
                    it?.name == "__APP__"
                }
            }
        }

        FLog.d(TAG, "getGameEntryPackage mainPkg=$mainPkg")

        if (mainPkg == null) {
            // Code -3 is sent when the list has packages but none named __APP__. An empty or null
            // list gets 13001 above instead.
            callback.onError(-3, hostActivity.getString(R.string.fin_game_no_entry_package))
            return
        }

        // Here ftpkg handling follows the package's own ftpkgUrl, not the ftpkgMode flag.
        val isFtpkgMode = mainPkg.ftpkgUrl.isNotEmpty()
        if (isFtpkgMode && StorageUtil.isFtpkgPackageUnzipped(
                hostActivity,
                finAppInfo,
                mainPkg
            )
        ) {
            GamePackageHelper.onEntryPackageReady()
            callback.onSuccess(listOf(mainPkg))
            return
        }
        // 先清空源码目录
        val downloadDir = StorageUtil.getMiniAppPackageDir(hostActivity, finAppInfo)
        // The zip archive is named by pack.filename inside the applet's package directory, and
        // that filename must be non-null.
        val downloadFile = File(downloadDir, mainPkg.filename!!)
        val sourceDir = File(appConfig.getMiniAppSourcePath(hostActivity))
        sourceDir.deleteRecursively()

        if (isFtpkgMode || !downloadFile.exists() || (mainPkg.fileMd5 != FileUtil.getFileMd5(
                downloadFile
            ))
        ) { // DownloadFile不存在或者md5校验失败
            // 如果文件存在且md5校验失败，先删除旧的downloadFile
            if (downloadFile.exists()) {
                downloadFile.delete()
            }
            // 如果没有下载过那么下载，如果下载过但是md5校验失败也再下一次
            packageDownloader.downloadPackage(
                finAppInfo,
                mainPkg,
                object : FinSimpleCallback<File>() {
                    override fun onError(code: Int, message: String?) {
                        FLog.d(TAG, "getGameEntryPackage download onError($code, $message)")
                        callback.onError(code, message)
                    }

                    override fun onProgress(code: Int, message: String?) {
                        callback.onProgress(code, message)
                    }

                    override fun onSuccess(result: File) {
                        FLog.d(TAG, "getGameEntryPackage download onSuccess result=$result")
                        // After a download, the unpacker is chosen by app id through
                        // AppIdUtils.isFtpkgApp, not by the package's ftpkgUrl.
                        if (AppIdUtils.isFtpkgApp(finAppInfo.appId)) {
                            unzipFtpkgPackageFor(
                                mainPkg, result, object : FinCallback<Package> {
                                    override fun onSuccess(result: Package?) {
                                        FLog.d(
                                            TAG,
                                            "getGameEntryPackage download & unzip ftpkg.z onSuccess result=$result"
                                        )
                                        // 更新包资源完成
                                        callback.onSuccess(listOf(mainPkg))
                                    }

                                    override fun onError(code: Int, message: String?) {
                                        FLog.e(
                                            TAG,
                                            "getGameEntryPackage download & unzip ftpkg.z onError($code, $message)"
                                        )
                                        callback.onError(code, message)
                                    }

                                    override fun onProgress(code: Int, message: String?) {
                                        callback.onProgress(code, message)
                                    }
                                }
                            )
                        } else {
                            // Unpacks straight into the source directory with no name map and no
                            // shared-file list, unlike unzipPackageSyncWithoutDuplicate.
                            unzipPackageWithConfigFor(
                                mainPkg, result, sourceDir, null, null,
                                object : FinCallback<Any?> {
                                    override fun onSuccess(result: Any?) {
                                        FLog.d(
                                            TAG,
                                            "getGameEntryPackage download unzip onSuccess result=$result"
                                        )
                                        // 更新包资源完成
                                        callback.onSuccess(listOf(mainPkg))
                                    }

                                    override fun onError(code: Int, message: String?) {
                                        FLog.d(
                                            TAG,
                                            "getGameEntryPackage download unzip onError($code, $message)"
                                        )
                                        callback.onError(code, message)
                                    }

                                    override fun onProgress(code: Int, message: String?) {
                                        callback.onProgress(code, message)
                                    }
                                }
                            )
                        }
                    }
                })
        } else { // DownloadFile和md5文件都校验成功
            // 如果还没有解压过那么解压
            if (StorageUtil.isPackageUnzipped(
                    hostActivity,
                    finAppInfo,
                    mainPkg
                )
            ) {// 分包解压好了
                // 更新包资源完成
                callback.onSuccess(listOf(mainPkg))
                return
            }
            unzipPackageWithConfigFor(
                mainPkg, downloadFile, sourceDir, null, null,
                object : FinCallback<Any?> {
                    override fun onSuccess(result: Any?) {
                        FLog.d(TAG, "getGameEntryPackage unzip onSuccess result=$result")
                        callback.onSuccess(listOf(mainPkg))
                    }

                    override fun onError(code: Int, message: String?) {
                        FLog.d(TAG, "getGameEntryPackage unzip onError($code, $message)")
                        callback.onError(code, message)
                    }

                    override fun onProgress(code: Int, message: String?) {
                        callback.onProgress(code, message)
                    }
                }
            )
        }
    }

    /**
     * Gets a package for a local applet without the downloader. An already unpacked package
     * succeeds at once, and an archive already on disk is unpacked. Otherwise the host factory
     * supplies the file, which is verified, copied over the archive path and unpacked. Errors with
     * no message get the generic subpackage-download text.
     */
    private fun getLocalPackage(pack: Package, callback: FinCallback<Package>) {
        fun onGetPackageError(code: Int, message: String?) {
            callback.onError(
                code,
                message ?: hostActivity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                    .orEmpty()
            )
        }

        // 从宿主应用的分包工厂获取分包文件，失败时按工厂配置重试
        fun getPackageFromHost(archiveFile: File) {
            // Returns silently when there is no factory; getLocalPackage has already reported
            // 13018 in that case.
            val factory = localPackageFactory ?: return
            factory.getPackageFile(hostActivity, finAppInfo, pack, object : FinCallback<File> {
                override fun onSuccess(result: File?) {
                    if (result == null) {
                        logOfflinePackage("\u4ece\u5bbf\u4e3b\u5e94\u7528\u83b7\u53d6\u7684\u5206\u5305\u6587\u4ef6\u4e3anull")
                        // Retries are counted per package by the factory, and the count is checked
                        // before it is bumped. With retryIfError true, counts 0, 1 and 2 each
                        // allow one more try, so the fourth failure in a row reports 13019.
                        // Verification failures and factory errors below follow the same rule, and
                        // the count is cleared at the final outcome.
                        if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                            factory.recordPackageRetryCount(pack)
                            getPackageFromHost(archiveFile)
                            return
                        }
                        onGetPackageError(
                            13019,
                            hostActivity.getString(R.string.fin_applet_error_code_get_subpackage_from_host_null)
                        )
                        factory.removePackageRetryCount(pack)
                        return
                    }
                    val verifyResult = factory.verifyPackageFile(pack, result)
                    if (verifyResult.failed.isTrue()) {
                        logOfflinePackage("\u4ece\u5bbf\u4e3b\u5e94\u7528\u83b7\u53d6\u7684\u5206\u5305\u6587\u4ef6\u9a8c\u8bc1\u5931\u8d25")
                        if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                            factory.recordPackageRetryCount(pack)
                            getPackageFromHost(archiveFile)
                            return
                        }
                        onGetPackageError(verifyResult.code, verifyResult.message)
                        factory.removePackageRetryCount(pack)
                        return
                    }
                    logOfflinePackage("\u4ece\u5bbf\u4e3b\u5e94\u7528\u83b7\u53d6\u5206\u5305\u6587\u4ef6\u6210\u529f\uff0c\u5f00\u59cb\u89e3\u538b\u5e76\u52a0\u8f7d")
                    // Overwrites any archive already at the target path, so the unpack step works
                    // from the host's verified copy.
                    result.copyTo(archiveFile, true)
                    unzipPackageSyncWithoutDuplicate(pack, archiveFile, callback)
                    factory.removePackageRetryCount(pack)
                }

                override fun onError(code: Int, message: String?) {
                    logOfflinePackage("\u5bbf\u4e3b\u5e94\u7528\u6267\u884cerror\u56de\u8c03\uff1a$message")
                    if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                        factory.recordPackageRetryCount(pack)
                        getPackageFromHost(archiveFile)
                        return
                    }
                    onGetPackageError(code, message)
                    factory.removePackageRetryCount(pack)
                }

                override fun onProgress(code: Int, message: String?) {
                }
            })
        }

        logOfflinePackage("\u5c1d\u8bd5\u83b7\u53d6\u5206\u5305\uff1a${pack.filename}")
        if (isPackageUnzipped(pack)) {
            logOfflinePackage("\u5206\u5305\u6587\u4ef6\u89e3\u538b\u540e\u7684\u76ee\u5f55\u53ca\u76f8\u5173\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u5f00\u59cb\u52a0\u8f7d")
            callback.onSuccess(pack)
            return
        }
        logOfflinePackage("\u5206\u5305\u6587\u4ef6\u89e3\u538b\u540e\u7684\u76ee\u5f55\u53ca\u76f8\u5173\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u5f00\u59cb\u68c0\u67e5\u5206\u5305\u6587\u4ef6")
        // Local applets keep the zip archive in the applet's package directory. A copy left there
        // by an earlier host call is reused without asking the factory.
        val archiveFile = getPackageZipArchiveFile(pack)
        if (archiveFile.exists()) {
            logOfflinePackage("\u5206\u5305\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u5f00\u59cb\u89e3\u538b\u5e76\u52a0\u8f7d")
            unzipPackageSyncWithoutDuplicate(pack, archiveFile, callback)
            return
        }
        logOfflinePackage("\u5206\u5305\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u5f00\u59cb\u4ece\u5bbf\u4e3b\u5e94\u7528\u83b7\u53d6")
        // getPackageFromHost returns at once when the factory is null, so after this error the
        // callback gets nothing more.
        if (localPackageFactory == null) {
            logOfflinePackage("\u5bbf\u4e3b\u5e94\u7528\u5206\u5305\u5de5\u5382\u7c7b\u5b9e\u4f8b\u5316\u5931\u8d25\uff0c\u9519\u8bef")
            onGetPackageError(13018, hostActivity.getString(R.string.fin_applet_error_code_no_package_factory))
        }
        getPackageFromHost(archiveFile)
    }

    /**
     * Unpacks an ftpkg archive into the package's stream directory, then records the
     * ftpkg-unpacked mark that getPackage and getGameEntryPackage check to skip work next time.
     * Progress 103 goes out before unpacking and 104 with 'name&bytes' after. Any unpack failure
     * becomes 13005.
     */
    private fun unzipFtpkgPackageFor(pack: Package, streamFile: File, callback: FinCallback<Package>) {
        callback.onProgress(103, "unzipFtpkgPackageAsyncWithoutDuplicate start")
        val packName = pack.name
        val targetDir = getPackageFile(packName)
        val fileName = streamFile.name
        ZipUtils.unzipFtpkg(
            streamFile.absolutePath,
            targetDir.absolutePath,
            object : UnzipCallback {
                override fun onSuccess() {
                    FLog.d(TAG, "unzip ftpkg.z onSuccess $fileName")
                    StorageUtil.markFtpkgPackageUnzipped(hostActivity, finAppInfo, pack)
                    callback.onProgress(104, "$packName&${streamFile.length()}")
                    callback.onSuccess(pack)
                }

                override fun onFailure(message: String?) {
                    FLog.d(TAG, "unzip ftpkg.z onFailure $fileName : $message")
                    callback.onError(
                        13005, hostActivity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            }
        )
    }

    /**
     * Unpacks a zip package into dstDir using the package password, or MD5 of 'miniprogram' plus
     * the app id when orDefault falls back. On success it creates the package's unpacked-marker
     * file in dstDir, then sends progress 104 as 'name&archiveBytes' (e.g. 'sub1&20480') before
     * success. The map and list are passed to ZipUtils.unzip as given.
     */
    private fun unzipPackageWithConfigFor(
        pack: Package, src: File, dstDir: File, needsDecryptMap: Map<String, String>?, needsUnzip2SourceDirListMap: List<String>?, callback: FinCallback<Any?>
    ) {
        val packName = pack.name ?: ""
        callback.onProgress(103, packName)
        val fileName = src.name
        ZipUtils.unzip(
            src.absolutePath,
            dstDir.absolutePath,
            pack.password.orDefault(MD5Utils.md5("miniprogram${finAppInfo.appId}")),
            needsDecryptMap,
            needsUnzip2SourceDirListMap,
            object : UnzipCallback {
                override fun onSuccess() {
                    FLog.d(TAG, "unzipFile onSuccess $fileName")

                    File(dstDir, StorageUtil.getUnzippedPackInfoFileName(pack, false)).createNewFile()
                    callback.onProgress(104, "$packName&${src.length()}")
                    callback.onSuccess(null)
                }

                override fun onFailure(message: String?) {
                    FLog.d(TAG, "unzipFile onFailure $fileName : $message")
                    callback.onError(
                        13005,
                        hostActivity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            }
        )
    }

    /**
     * Makes one package available on disk. Asset and local applets take their own routes.
     * Otherwise a nameless package fails with 9000, and a name in loadedPackageNames or an
     * unpacked mark for the current mode succeeds at once. A cached archive whose hash matches is
     * unpacked; anything else is downloaded and then unpacked.
     */
    @Synchronized
    fun getPackage(pack: Package, callback: FinCallback<Package>) {
        if (finAppInfo.isLocalAssetsApplet) {
            getLocalAssetsPackage(pack, callback)
            return
        }

        if (finAppInfo.isLocalApplet) {
            getLocalPackage(pack, callback)
            return
        }

        if (pack.name.isNullOrEmpty()) {
            callback.onError(
                9000, hostActivity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
            )
            return
        }

        if (loadedPackageNames.contains(pack.name)) {
            callback.onSuccess(pack)
            return
        }

        if (!ftpkgMode && isPackageUnzipped(pack)) {
            callback.onSuccess(pack)
            return
        }

        if (ftpkgMode && StorageUtil.isFtpkgPackageUnzipped(
                hostActivity,
                finAppInfo,
                pack
            )
        ) {
            callback.onSuccess(pack)
            return
        }

        val streamFile = getPackageFtpkgArchiveFile(pack)
        val zipFile = getPackageZipArchiveFile(pack)

        // In zip mode, an archive whose MD5 equals pack.fileMd5 is unpacked without downloading,
        // while a missing file or any mismatch forces a fresh download. ftpkg mode does the same
        // with SHA-256 against pack.ftpkgSha256.
        val needDownload: Boolean = if (ftpkgMode) {
            val fileExists = streamFile.exists()
            val streamFileSha256 = FileUtil.getFileSha256(streamFile)
            !fileExists || pack.ftpkgSha256 != streamFileSha256
        } else {
            val fileExists = zipFile.exists()
            val zipFileMd5 = FileUtil.getFileMd5(zipFile)
            !fileExists || pack.fileMd5 != zipFileMd5
        }

        FLog.d(TAG, "getPackage name:${pack.name} needDownload:$needDownload pack:$pack")

        if (!needDownload) {
            if (ftpkgMode) {
                unzipFtpkgPackageFor(pack, streamFile, callback)
            } else {
                unzipPackageSyncWithoutDuplicate(pack, zipFile, callback)
            }
            return
        }

        val packName = pack.name ?: ""
        // Progress 101 carries the bare name and 102 carries 'name&bytes', which
        // reportSubpackageEvent splits.
        callback.onProgress(101, packName)
        packageDownloader.downloadPackage(
            finAppInfo,
            pack,
            object : FinSimpleCallback<File>() {
                override fun onError(code: Int, message: String?) {
                    callback.onError(code, message)
                }

                override fun onSuccess(result: File) {
                    callback.onProgress(102, "$packName&${result.length()}")
                    // After a download, the unpacker follows the package's ftpkgUrl rather than
                    // the ftpkgMode flag.
                    if (pack.ftpkgUrl.isNotEmpty()) {
                        unzipFtpkgPackageFor(pack, result, callback)
                    } else {
                        unzipPackageSyncWithoutDuplicate(pack, result, callback)
                    }
                }
            }
        )
    }

    /**
     * For applets shipped inside the APK: '<name>.zip' is copied from assets to the archive path
     * once, then unpacked like a downloaded zip. A missing asset or a failed copy gives 13020.
     */
    private fun getLocalAssetsPackage(pack: Package, callback: FinCallback<Package>) {
        if (isPackageUnzipped(pack)) {
            callback.onSuccess(pack)
            return
        }

        val downloadFile = getPackageZipArchiveFile(pack)
        if (!downloadFile.exists()) {
            try {
                val filename = "${pack.name}.zip"
                val inputStream: InputStream =
                    hostActivity.assets.open(filename)
                FileUtils2.copyStreamToFile(inputStream, downloadFile.absolutePath)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                callback.onError(
                    13020,
                    hostActivity.getString(R.string.fin_applet_error_code_get_local_subpackage_file_failed)
                )
                return
            }
        }

        unzipPackageSyncWithoutDuplicate(pack, downloadFile, callback)
    }

    /**
     * Fetches every asset package and calls onResult(true, null, null) after the last one
     * finishes. Errors are only logged and still count as finished. With an empty list, onResult
     * is never called.
     */
    fun getLocalAssetsPackages(packages: List<Package>, onResult: (Boolean, Int?, String?) -> Unit) {
        val size = packages.size
        var finishedCount = 0
        fun onPackageFinished() {
            if (++finishedCount == size) {
                onResult(true, null, null)
            }
        }

        for (pack in packages) {
            getLocalAssetsPackage(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    FLog.d(TAG, "getLocalAssetsPackage onSuccess $result")
                    onPackageFinished()
                }

                override fun onError(code: Int, message: String?) {
                    FLog.e(TAG, "getLocalAssetsPackage onError $code, $message")
                    onPackageFinished()
                }

                override fun onProgress(code: Int, message: String?) {
                    FLog.d(TAG, "getLocalAssetsPackage onProgress $code, $message")
                }
            })
        }
    }

    /**
     * Unpacks a zip package into the source directory shared by all zip packages of this applet
     * version. It first looks for marker files left there by earlier unpacks: any marker adds the
     * two view HTML names to the list, and a marker of the main or an independent package also
     * adds the three app scripts. The list and a name map go to ZipUtils.unzip.
     */
    private fun unzipPackageSyncWithoutDuplicate(
        pack: Package, downloadFile: File, callback: FinCallback<Package>
    ) {
        callback.onProgress(1, "unzipPackageSyncWithoutDuplicate start")

        val listTmp = ArrayList<String>()
        val packagePath = miniAppSourceDir

        if (!hasNoUnzippedPackInfo(packagePath)) {
            listTmp.add("view-lazy.html")
            listTmp.add("view.html")
        }
        if (!hasNoUnzippedAppPackInfo(packagePath)) {
            listTmp.add("common.app.js")
            listTmp.add("pageframe.js")
            listTmp.add("webview.app.js")
        }

        val subPackageConfigFileName: String = pack.getSubPackageConfigJsonFileName()
        val appServiceJsFileName: String = pack.getAppServiceAppJSFileName()

        // Pairs each shared in-archive name with its per-package name, e.g. for 'sub1',
        // __subPackageConfig.json with sub1_subPackageConfig.json and appservice.app.js with
        // sub1_appservice.app.js. engineOption reads files of that per-package form from this
        // directory.
        val needsDecryptMap: HashMap<String, String> = hashMapOf(
            "__subPackageConfig.json" to subPackageConfigFileName, "appservice.app.js" to appServiceJsFileName
        )

        // 将分包资源解压到小程序源码目录下
        unzipPackageWithConfigFor(pack, downloadFile, packagePath, needsDecryptMap, listTmp,
            object : FinCallback<Any?> {
                override fun onError(code: Int, message: String?) {
                    // Deleting the archive on failure means the next getPackage finds it missing
                    // and downloads it again, instead of retrying the same file.
                    downloadFile.delete()
                    callback.onError(code, message)
                }

                override fun onProgress(code: Int, message: String?) {
                    callback.onProgress(code, message)
                }

                override fun onSuccess(result: Any?) {
                    callback.onSuccess(pack)
                }
            })
    }

    /**
     * Loads a mini-game module by its root. An ftpkg package whose stream directory exists
     * succeeds at once with that directory. A cached zip is unpacked into the source directory,
     * and anything else is downloaded first. The returned info names the route taken, using the
     * codes on GameSubpackageTaskInfo; if several packages share the root, all are processed and
     * the last one sets it.
     */
    fun loadGameSubpackage(moduleName: String, callback: FinCallback<File>): GameSubpackageTaskInfo {
        fun doUnzip(pack: Package, archiveFile: File, sourceDir: File) {
            // Success reports the module entry sourceDir/root, not the archive, so the package
            // root must be non-null.
            val entryFile = File(sourceDir, pack.root!!)
            FLog.d(TAG, "getGameSubpackage doUnzip entryFile=${entryFile.absolutePath}")
            unzipPackageWithConfigFor(pack, archiveFile, sourceDir, null, null, object : FinCallback<Any?> {
                override fun onError(code: Int, message: String?) {
                    callback.onError(code, message)
                }

                override fun onProgress(code: Int, message: String?) {
                    callback.onProgress(code, message)
                }

                override fun onSuccess(result: Any?) {
                    callback.onSuccess(entryFile)
                }
            })
        }

        var taskInfo = GameSubpackageTaskInfo(0, 0)
        appPackageList?.forEach { pack ->
            if (pack != null && pack.root == moduleName) {
                val downloadFile = File(StorageUtil.getMiniAppPackageDir(hostActivity, finAppInfo), pack.filename!!)
                val sourceDir = File(appConfig.getMiniAppSourcePath(hostActivity))
                val streamDir = getPackageFile(pack.name)
                if (pack.ftpkgUrl.isNotEmpty() && streamDir.exists()) {
                    callback.onSuccess(streamDir)
                    taskInfo = GameSubpackageTaskInfo(1, 0)
                    return@forEach
                }
                taskInfo = if (downloadFile.exists() && pack.ftpkgUrl.isNullOrEmpty()) {
                    doUnzip(pack, downloadFile, sourceDir)
                    // localZipSize is the cached archive's byte count converted to Int.
                    GameSubpackageTaskInfo(1, downloadFile.length().toInt())
                } else {
                    packageDownloader.downloadPackage(finAppInfo, pack, object : FinCallback<File> {
                        override fun onSuccess(result: File?) {
                            // ftpkg apps report the package's stream directory instead of the
                            // source-directory entry.
                            if (AppIdUtils.isFtpkgApp(finAppInfo.appId)) {
                                unzipFtpkgPackageFor(pack, result!!, object : FinCallback<Package> {
                                    override fun onSuccess(result: Package?) {
                                        FLog.d(
                                            TAG,
                                            "getGameEntryPackage download & unzip ftpkg.z onSuccess result=$result"
                                        )
                                        callback.onSuccess(getPackageFile(pack.name))
                                    }

                                    override fun onError(code: Int, message: String?) {
                                        FLog.e(
                                            TAG,
                                            "getGameEntryPackage download & unzip ftpkg.z onError($code, $message)"
                                        )
                                        callback.onError(code, message)
                                    }

                                    override fun onProgress(code: Int, message: String?) {
                                        callback.onProgress(code, message)
                                    }
                                })
                                return
                            }
                            doUnzip(pack, result!!, sourceDir)
                        }

                        override fun onError(code: Int, message: String?) {
                            callback.onError(code, message)
                        }

                        override fun onProgress(code: Int, message: String?) {
                            callback.onProgress(code, message)
                        }
                    })
                    // Code 2 is returned as soon as the download is requested; the result arrives
                    // through the callback.
                    GameSubpackageTaskInfo(2, 0)
                }
            }
        }
        return taskInfo
    }

    /**
     * Archive path for a package: '<name>.ftpkg.z' when it has an ftpkgUrl, otherwise '<name>.zip'
     * (e.g. 'sub1.zip'). It sits in the package directory of info, or of the current applet when
     * info is null.
     */
    fun getPackageFileWithInfo(pack: Package, info: FinAppInfo?): File {
        val miniAppPackageDir = StorageUtil.getMiniAppPackageDir(hostActivity, info ?: finAppInfo)
        val suffix = if (pack.ftpkgUrl.isNotEmpty()) "ftpkg.z" else "zip"
        val filename = "${pack.name}.$suffix"
        return File(miniAppPackageDir, filename)
    }

    /**
     * Null or empty lists are ignored, and only a list that adds at least one new name is logged.
     */
    fun markPackageJsListLoaded(packageNames: List<String>?) {
        if (!packageNames.isNullOrEmpty() && loadedPackageJSs.addAll(packageNames)) {
            FLog.d(TAG, "onPackageJSLoad $loadedPackageJSs")
        }
    }

    fun markPackageJsLoadCompleted(packageNames: List<String>?) {
        if (!packageNames.isNullOrEmpty()) {
            if (loadCompletedPackageJSs.addAll(packageNames)) {
                FLog.d(TAG, "onPackageJSLoadCompleted $loadCompletedPackageJSs")
            }
        }
    }

    /**
     * An empty or null list counts as not loaded. Without a list, all scripts handed to the
     * engine are checked.
     */
    fun isAllPackageJsLoaded(packageNames: List<String>? = loadedPackageJSs.toList()): Boolean {
        if (!packageNames.isNullOrEmpty()) {
            return loadCompletedPackageJSs.containsAll(packageNames)
        }
        return false
    }

    /**
     * Preloads the packages that a preload rule names for the given page, and reports to the
     * service bridge. The requested list is sent first. If the rule wants wifi and the device is
     * not on it, a network-mismatch failure follows. Otherwise, once every entry is settled, one
     * message lists the successes and one the failures. Nothing happens with subpackages off or no
     * matching rule.
     */
    fun checkPreDownloadSubpackages(path: String?) {
        FLog.d(TAG, "checkPreDownloadSubpackages $path")

        if (subPackageEnabled) {
            val preloadRuleItem = appConfig.getPreloadRuleItem(path)
            FLog.d(TAG, "checkPreDownloadSubpackages preloadRuleItem : $preloadRuleItem")
            preloadRuleItem?.run {
                val packages = preloadRuleItem.packages
                FLog.d(TAG, "checkPreDownloadSubpackages packages : $packages")
                packages?.run {
                    if (this.isNotEmpty()) {
                        val sendToJSBridge = { msg: String ->
                            host.sendToServiceJSBridge(
                                "onPreloadSubpackages", org.json.JSONObject().put("msg", msg).toString(), 0,
                                null
                            )
                        }

                        // The first bridge message is the rule's raw entries joined with ', '.
                        sendToJSBridge(this.joinToString())
                        val invalidPackages = ArrayList<String>()
                        val preDownloadPackages = ArrayList<Package>()

                        // Entries that match no package are set aside and counted as failed when
                        // the async step starts.
                        this.forEach {
                            val pack = findPackageByNameOrRoot(it)
                            if (pack == null) {
                                invalidPackages.add(it)
                            }
                            pack?.apply {
                                preDownloadPackages.add(this)
                            }
                        }
                        FLog.d(TAG, "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages")

                        // A wifi rule on any other network sends a failure naming the current type
                        // ('none' when unknown) and downloads nothing.
                        if (preloadRuleItem!!.network == "wifi" && !NetworkUtils.isWifi(hostActivity)) {
                            FLog.d(TAG, "checkPreDownloadSubpackages current network is not WiFi")
                            val sb = StringBuilder()
                            sb.append("fail: network type does not match, '")
                            sb.append(NetworkUtils.getNetworkType(hostActivity) ?: "none")
                            sb.append("' !== 'wifi'")
                            sendToJSBridge(sb.toString())
                            return
                        }

                        // Every rule entry is counted, valid or not, so completion needs one
                        // result per entry. Example: for entries ['a', 'b/'] where only 'b/'
                        // resolves to package 'b_', 'a' fails first (1 of 2). When 'b_' succeeds
                        // the count reaches 2, and the bridge gets 'b/ success' and 'a fail'.
                        val allPreloadPackageCount = this.count()
                        val preloadOKPackages = ArrayList<String>()
                        val preloadFailPackages = ArrayList<String>()
                        val onOnePackageDownloadFinished = { packageName: String, success: Boolean ->
                            if (success) {
                                preloadOKPackages.add(packageName)
                            } else {
                                preloadFailPackages.add(packageName)
                            }
                            if (preloadFailPackages.count() + preloadOKPackages.count() >= allPreloadPackageCount) {
                                val preloadOKPackageJoined = ArrayList<String>()
                                val preloadFailPackageJoined = ArrayList<String>()

                                this.forEach {
                                    val rs = findPackageByNameOrRoot(it)
                                    if (rs != null) {
                                        // Results are stored by package name and mapped back to
                                        // the rule entries as written, so the reports echo the
                                        // rule's own wording.
                                        if (preloadOKPackages.contains(rs.name)) {
                                            preloadOKPackageJoined.add(it)
                                        } else {
                                            preloadFailPackageJoined.add(it)
                                        }
                                    } else {
                                        preloadFailPackageJoined.add(it)
                                    }
                                }

                                if (preloadOKPackageJoined.isNotEmpty()) {
                                    sendToJSBridge(preloadOKPackageJoined.joinToString() + " success")
                                }
                                if (preloadFailPackageJoined.isNotEmpty()) {
                                    sendToJSBridge(preloadFailPackageJoined.joinToString() + " fail")
                                }
                            }
                        }

                        // Invalid entries are settled first, then each valid package is requested
                        // through getPackage, whose callbacks finish the count.
                        this@PackageManager2.doAsync {
                            invalidPackages.forEach {
                                onOnePackageDownloadFinished(it, false)
                            }

                            preDownloadPackages.forEach {
                                val packageName = it.name ?: ""
                                this@PackageManager2.getPackage(
                                    it,
                                    object : FinSimpleCallback<Package>() {
                                        override fun onSuccess(result: Package) {
                                            onOnePackageDownloadFinished(packageName, true)
                                        }

                                        override fun onError(code: Int, message: String?) {
                                            onOnePackageDownloadFinished(packageName, false)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The key the packages' encrypted files (package configs "<name>.wpkg.js" and the scripts of
     * encrypted applets) are AES-encrypted under (AppIdUtils.decrypt).
     */
    object SubpackageCompletionCounter {
        private const val PACKAGE_KEY = "miniprogram"

        fun getDecryptKey(): String = PACKAGE_KEY
    }

    // from：0 未找到分包，1 使用本地文件，2 正在下载
    data class GameSubpackageTaskInfo(var from: Int, var localZipSize: Int) {
        companion object
    }

    companion object {
        private const val TAG = "PackageManager"

        /**
         * Shared name of the package config inside an archive; unzipPackageSyncWithoutDuplicate
         * pairs it with the per-package name below.
         */
        fun getSubPackageConfigFileName(): String {
            return "__subPackageConfig.json"
        }

        /**
         * Per-package config name in the source directory, e.g. 'sub1_subPackageConfig.json';
         * engineOption reads the main package's one.
         */
        fun Package.getSubPackageConfigJsonFileName(): String {
            return "${name}_subPackageConfig.json"
        }

        fun Package.getAppServiceAppJSFileName(): String {
            return "${name}_appservice.app.js"
        }

        /**
         * True when the directory has no entry starting with 'finUnZippedPackInfo'. Also true when
         * the directory is missing or unreadable, because list() then returns null.
         */
        fun hasNoUnzippedPackInfo(sourceDir: File): Boolean {
            sourceDir.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo")) {
                    return false
                }
            }
            return true
        }

        /**
         * Like hasNoUnzippedPackInfo, but only counts markers whose name also contains '__APP__'
         * or 'independent'.
         */
        fun hasNoUnzippedAppPackInfo(sourceDir: File): Boolean {
            sourceDir.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo") && (it.contains("__APP__") || it.contains("independent"))) {
                    return false
                }
            }
            return true
        }
    }
}
