/*
 * Runs the mini-program's logic layer inside a hidden WebView and loads package scripts into it on
 * demand. initialize writes the bundled serviceApp.html into the service file and adds config and
 * host-supplied scripts to it. It then loads the result as a string with a file base URL. resume
 * attaches the JS bridge, the chrome client and the request interceptor, then adds the view to the
 * app service container. Package scripts are added as script tags through window.injectHtml, and
 * packageManager2 holds the shared injected, loaded and completed state. Each injection is tracked
 * by a UUID record, and waiters are released either by the page's "injectHtmlCallback" call or by
 * a blank executeJavaScript result followed by a 200 ms delay.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.debug.util.DebugUtils
import com.syvonix.lib.applet.subpackage.PackageManager2
import com.syvonix.lib.applet.subpackage.PackageManager2.Companion.getAppServiceAppJSFileName
import com.syvonix.lib.applet.subpackage.PackageManager2.Companion.getSubPackageConfigJsonFileName
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONObject
import java.io.File
import java.util.UUID
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.ext.isNotEmpty

internal class ServiceWebViewEngine(appService: AppServiceView) : AbsJSEngine(appService), IJSEngine {

    /**
     * Passes false as the fourth FinWebView constructor argument and overrides only tag(), so this
     * type differs from FinWebView only in those two points.
     */
    class ServiceWebView(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo?)
        : FinWebView(context, finAppConfig, false, finAppInfo) {

        override fun tag(): String = "ServiceWebView"
    }

    /**
     * Built on first access with the app service's context and kept GONE, so the logic layer is
     * never visible. Any member below that touches it, including destroy, creates it if it does
     * not exist yet.
     */
    private val serviceWebView: ServiceWebView by lazy {
        ServiceWebView(appService.context, finAppConfig, finAppInfo).apply {
            visibility = View.GONE
        }
    }

    /**
     * Read once from the bundled resource and reused each time initialize rewrites the service
     * file.
     */
    private val serviceHtmlContent: String by lazy {
        StringUtils.loadResourceFileContent("serviceApp.html")
    }

    /**
     * 管理需要注入的并且还没有注入完成的package js，用来判断应该什么时候回调serviceLoaded事件
     */
    private val injectHtmlRecords: HashMap<String, ServiceInjectRecord> by lazy { hashMapOf<String, ServiceInjectRecord>() }

    /**
     * 用于轮询所有分包包是否加载完成，加载完成才返回
     */
    private val pendingInjectPackageJsRecords: HashMap<String, ServiceInjectRecord> by lazy { hashMapOf<String, ServiceInjectRecord>() }

    /**
     * Used both as the log tag and as the value returned by getBridgeTag.
     */
    private val bridgeTag = "WebViewEngine"

    override fun getBridgeTag(): String {
        return bridgeTag
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        serviceWebView.executeJavaScript(script, callback)
    }

    override fun destroy() {
        serviceWebView.destroy()
    }

    fun setTransparentBackground() {
        serviceWebView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun initialize() {

        // The path depends on the store name and the framework version, so each combination of the
        // two gets its own service file.
        val serviceFile = StorageUtil.getServiceHtmlFile(this.activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)
        // Creates missing directories and an empty file first, so the write in onEventServiceStart
        // and the readText below have a file to work on.
        if (!serviceFile.exists()) {
            serviceFile.parentFile.let { f ->
                if (!f.exists()) {
                    f.mkdirs()
                }
            }
            serviceFile.createNewFile()
        }

        // Overwrites the file with the bundled HTML on every initialize. If the write fails, the
        // error is only logged and the file keeps whatever it held before, which may be the empty
        // file just created.
        onEventServiceStart(serviceFile.absolutePath)

        var serviceJs = serviceFile.readText()
        // If building the injected scripts throws, injectJSToHTML returns the HTML unchanged, so
        // the page still loads without the config scripts.
        serviceJs = injectJSToHTML(serviceJs)

        // replace rewrites every "</head>", and each new tag goes right before it, so scripts keep
        // list order. For example, [a, b] yields <script>a</script> followed by <script>b</script>
        // before </head>.
        FinAppProcessClient.appletCustomJSInjectionHandler?.let { handler ->
            handler.getJSContentList(activity, finAppInfo)?.forEach { js ->
                serviceJs = serviceJs.replace("</head>", "<script>$js</script>\n </head>")
            }
        }

        // The trailing separator makes relative script src values resolve inside the service
        // file's directory rather than against its parent.
        val baseUrl = FileUtils2.toFileUri(serviceFile.parentFile) + File.separator

        // Loaded from a string rather than a file URL, so the injected text is what runs and the
        // file on disk only supplies the base URL.
        serviceWebView.loadDataWithBaseURL(baseUrl, serviceJs, "text/html", "UTF-8", null)
    }

    override fun resume() {
        // Remote debug starts a session with the app's channelId and its debug url, where a null
        // url gives an empty list.
        if (finAppInfo.appType == "remoteDebug") {
            finAppInfo.debugInfo.let {
                RemoteDebugManager.startDebugging(activity, host, it.channelId, listOfNotNull(it.url))
            }
        }
        // This check reads host.finAppInfo, while the block above reads this engine's finAppInfo.
        val isRemoteDebug = host.finAppInfo.appType == "remoteDebug"
        if (isRemoteDebug) {
            // Pins the page title to the host component id, for example "webview:3" when viewId is
            // 3.
            serviceWebView.executeJavaScript("document.title = '${getHostComponent()}'", null)
        }

        // Page calls through the bridge reach this engine's invoke, which is how
        // "injectHtmlCallback" gets back here.
        serviceWebView.setJSBridge(host, this)
        serviceWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(webView: IWebView, newProgress: Int) {
                FLog.d(bridgeTag, "onProgressChanged $newProgress")
            }

            // Resets any other title back to the desired one. The follow-up callback then carries
            // the desired title, so it does nothing and the loop ends.
            override fun onReceivedTitle(webView: IWebView, title: String?) {
                if (isRemoteDebug) {
                    val desiredTitle = getHostComponent()
                    if (title != desiredTitle) {
                        webView.executeJavaScript("document.title = '$desiredTitle'", null)
                    }
                }
            }

            // Only ERROR-level messages are logged. The super result is returned so default
            // console handling is unchanged.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val level = consoleMessage.messageLevel()
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    FLog.d(bridgeTag, "onConsoleMessage " + consoleMessage.lineNumber()
                            + ", " + level
                            + ", " + consoleMessage.message()
                            + ", " + consoleMessage.sourceId())
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        serviceWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(webView: IWebView, url: String?) {
                // onGameServiceReady fires here only when packageManager2 reports every package
                // script loaded and the app is not a game.
                if (isPackageJsReady() && !finAppInfo.isGame) {
                    onGameServiceReady()
                }
            }

            // The checks run in order: FinFileResourceUtil first, then stream-loaded framework
            // files, then encrypted mini-program sources. Everything else gets the default
            // response.
            override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
                FLog.d(bridgeTag, "shouldInterceptRequest $url")
                FinFileResourceUtil.getFinFileResource(host, url)?.let {
                    return it
                }
                if (url != null) {
                    val frameworkDir = appConfig.getFrameworkDir(activity).absolutePath
                    val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
                    val isStreamEnable = FileUtils.isStreamLoadEnabled(finAppInfo, activity)
                    when {
                        // Applies to framework files other than service.html, and only when stream
                        // loading is enabled. A missing or zero-length stream file falls back to
                        // the default response.
                        url.startsWith(frameworkDir) && !url.endsWith("service.html")
                                && isStreamEnable -> {
                            val streamLoadFile = appConfig.getStreamLoadFrameworkFile(activity)
                            return if (streamLoadFile.exists() && streamLoadFile.length() > 0) {
                                FileUtils.getStreamLoadFrameworkResource(activity, url, appConfig)
                            } else {
                                super.shouldInterceptRequest(webView, url)
                            }
                        }

                        // Sources of an encrypted app are served through
                        // FileUtils.getEncryptedSourceResource, which is given the url and
                        // appConfig.
                        url.startsWith(miniAppSourcePath) && AppIdUtils.isEncryptedApp(appConfig.appId) -> {
                            return FileUtils.getEncryptedSourceResource(host, url, appConfig)
                        }

                        else -> {
                            super.shouldInterceptRequest(webView, url)
                        }

                    }
                }
                return super.shouldInterceptRequest(webView, url)
            }
        }

        getAppService().addView(serviceWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }

    /**
     * Reloads the page from service.html in the mini-program source directory, with that directory
     * as the base URL. Unlike initialize, it does not rewrite the file and adds no host custom
     * scripts.
     */
    override fun pause() {
        val serviceFile = File(appConfig.getMiniAppSourcePath(activity), "service.html")
        val baseUrl = FileUtils2.toFileUri(serviceFile.parentFile) + File.separator
        val serviceJs = injectJSToHTML(serviceFile.readText())
        serviceWebView.loadDataWithBaseURL(baseUrl, serviceJs, "text/html", "UTF-8", null)
    }

    /**
     * The returned UUID is embedded in the window.injectHtml call. The record stays in
     * injectHtmlRecords until onEventServiceReady receives the same id back.
     */
    private fun createInjectHtmlRecord(packageJss: List<String>, callback: ValueCallback<String>): String {
        val callbackId = UUID.randomUUID().toString()
        val serviceInjectPackageJsRecord = ServiceInjectRecord(callbackId, packageJss, callback)
        injectHtmlRecords[callbackId] = serviceInjectPackageJsRecord
        FLog.d(bridgeTag, "createInjectHtmlRecord: $serviceInjectPackageJsRecord")
        return callbackId
    }

    /**
     * No id is returned because the page never sees this record.
     * checkPendingInjectPackageJsRecords releases it once every listed script is marked loaded.
     */
    private fun createPendingInjectPackageJsRecord(packageJss: List<String>, callback: ValueCallback<String>) {
        val callbackId = UUID.randomUUID().toString()
        val serviceInjectPackageJsRecord = ServiceInjectRecord(callbackId, packageJss, callback)
        pendingInjectPackageJsRecords[callbackId] = serviceInjectPackageJsRecord
        FLog.d(bridgeTag, "createPendingInjectPackageJsRecord: $serviceInjectPackageJsRecord")
    }

    /**
     * 加载小程序对应的子包逻辑，分为两种模式：
     * 1. 正常模式：该模式只需加载分包里面 json 的 links 数组
     * 2. 懒加载模式：这种就需要加载 lazyCodes 里面的 js 文件
     */
    override fun loadPackages(result: List<Package>) {
        // Collects only the names newly marked here, so the inject record later marks exactly
        // those as completed.
        val addedPackageJss = mutableListOf<String>()
        var packageJss = ""
        val packageRootDir = packageManager2.miniAppSourceDir
        val replaceJsPath = FileUtils2.toFileUri(packageRootDir)
        val isLazyLoading = finAppInfo.isLazyLoading

        // A base script is added once, guarded by isPackageJsInjected. In lazy mode it is
        // common.app.js, and otherwise it is pageframe.js.
        if (isLazyLoading) {
            if (!packageManager2.isPackageJsInjected("common.app.js")) {
                packageManager2.markPackageJsLoaded("common.app.js")
                addedPackageJss.add("common.app.js")
                packageJss += "<script charset=\"utf-8\" src=\"${replaceJsPath}/common.app.js\" type=\"text/javascript\"></script>\n"
            }
        } else {
            if (!packageManager2.isPackageJsInjected("pageframe.js")) {
                packageManager2.markPackageJsLoaded("pageframe.js")
                addedPackageJss.add("pageframe.js")
                packageJss += "<script charset=\"utf-8\" src=\"${replaceJsPath}/pageframe.js\" type=\"text/javascript\"></script>\n"
            }
        }

        val deferredJsFileList = result.map { pkg ->
            try {
                // For an encrypted app, the file named pkg.name plus ENCRYPTED_PACKAGE_SUFFIX is
                // decrypted with the shared key before parsing. Otherwise the package's config
                // JSON file is read as plain text.
                val jsonJs = if (AppIdUtils.isEncryptedApp(appConfig.appId)) {
                    val decryptKey = PackageManager2.SubpackageCompletionCounter.getDecryptKey()
                    val bytes = AppIdUtils.decrypt(
                        AppIdUtils.readFile(packageRootDir.absolutePath + File.separator + pkg.name + StorageUtil.ENCRYPTED_PACKAGE_SUFFIX),
                        decryptKey
                    )
                    JSONObject(String(bytes, Charsets.UTF_8))
                } else {
                    val childFileName = pkg.getSubPackageConfigJsonFileName()
                    JSONObject(File("$packageRootDir/$childFileName").readText())
                }

                // Lazy loading reads script names from "lazyCodes", and normal mode reads them
                // from "links". A missing array gives an empty list.
                val key = if (isLazyLoading) "lazyCodes" else "links"
                val packageJssArray = jsonJs.optJSONArray(key)
                val deferredJsFileList = packageJssArray?.let {
                    packageJssArray.toList<String>()
                }?.map { js ->
                    if (js == "appservice.app.js") {
                        pkg.getAppServiceAppJSFileName()
                    } else {
                        js
                    }
                }
                FLog.d(bridgeTag, "loadPackageJs $key : $deferredJsFileList")
                deferredJsFileList ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }

        // Files are checked and marked one by one in package order, and each new one adds its own
        // script tag line.
        deferredJsFileList.flatten().forEach { js ->
            if (!packageManager2.isPackageJsInjected(js)) {
                packageManager2.markPackageJsLoaded(js)
                addedPackageJss.add(js)
                packageJss += "<script charset=\"utf-8\" src=\"${replaceJsPath}/$js\" type=\"text/javascript\"></script>\n"
            }
        }
        FLog.d(bridgeTag, "injectPackageJss content: $packageJss")
        // Nothing is injected when no new tag was built. The callback is a no-op, so loadPackages
        // never waits for completion.
        if (packageJss.isNotBlank()) {
            val params = JSONObject().put("content", packageJss).toString()
            val callback = ValueCallback<String> { }
            // The script has the form window.injectHtml(document.head, {"content":"<script ...>"},
            // "uuid"), so the page can report the uuid back through injectHtmlCallback.
            injectPackagesJs(addedPackageJss, "javascript:window.injectHtml(document.head, $params, \"${createInjectHtmlRecord(addedPackageJss, callback)}\")", callback)
        }

        // Package names are recorded whether or not any script was injected, and empty names are
        // skipped.
        result.map { pkg ->
            if (pkg.name.isNotEmpty()) {
                packageManager2.loadedPackageNames.add(pkg.name.orEmpty())
            }
        }
    }

    /**
     * Handles the page's report for one injection. It marks the record's scripts completed, calls
     * its callback with the callbackId, then removes the record. Malformed JSON, a blank or
     * missing callbackId, or an unknown id leaves everything unchanged.
     */
    private fun onEventServiceReady(paramsString: String?) {
        FLog.d(bridgeTag, "checkInjectHtmlRecords paramsString: $paramsString")
        if (paramsString != null && paramsString.isNotBlank()) {
            val param =
                try {
                    JSONObject(paramsString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            if (param != null) {
                val callbackId = param.optString("callbackId")
                if (callbackId != null && callbackId.isNotBlank()) {
                    FLog.d(bridgeTag, "checkInjectHtmlRecords injectHtmlCallbacks: $injectHtmlRecords")
                    val serviceInjectPackageJsRecord = injectHtmlRecords[callbackId]
                    FLog.d(bridgeTag, "checkInjectHtmlRecords serviceInjectPackageJsRecord: $serviceInjectPackageJsRecord")
                    if (serviceInjectPackageJsRecord != null) {
                        packageManager2.markPackageJsLoadCompleted(serviceInjectPackageJsRecord.packageJSs)
                        serviceInjectPackageJsRecord.valueCallback.onReceiveValue(callbackId)
                        injectHtmlRecords.remove(callbackId)
                    }
                }

            }
        }

    }

    /**
     * Removes entries through the iterator, which HashMap needs during iteration. Released
     * callbacks receive null.
     */
    private fun checkPendingInjectPackageJsRecords() {
        FLog.d(bridgeTag, "checkPendingInjectPackageJsRecords start: $pendingInjectPackageJsRecords")
        if (pendingInjectPackageJsRecords.isNotEmpty()) {
            val iterator = pendingInjectPackageJsRecords.entries.iterator()
            while (iterator.hasNext()) {
                val record = iterator.next().value
                if (packageManager2.isAllPackageJsLoaded(record.packageJSs)) {
                    record.valueCallback.onReceiveValue(null)
                    iterator.remove()
                }
            }
        }
        FLog.d(bridgeTag, "checkPendingInjectPackageJsRecords end: $pendingInjectPackageJsRecords")
    }

    /**
     * Unlike loadPackages, this variant adds no base script, removes duplicate names and reports
     * to the caller. The callback gets null right away when there is nothing to load or everything
     * is complete. Otherwise a pending record or an inject record calls it later.
     */
    override fun loadPackagesAsync(packages: List<Package>, valueCallback: ValueCallback<String>) {
        val packageRootDir = packageManager2.miniAppSourceDir
        val replaceJsPath = FileUtils2.toFileUri(packageRootDir)
        val isLazyLoading = finAppInfo.isLazyLoading

        val deferredJsFileList = packages.map { pkg ->
            try {
                // In the encrypted case, path holds the decrypt key rather than a file name.
                val path = if (AppIdUtils.isEncryptedApp(appConfig.appId)) {
                    PackageManager2.SubpackageCompletionCounter.getDecryptKey()
                } else {
                    pkg.getSubPackageConfigJsonFileName()
                }
                val jsonContent = if (AppIdUtils.isEncryptedApp(appConfig.appId)) {
                    val byteContent = AppIdUtils.decrypt(
                        AppIdUtils.readFile(packageRootDir.absolutePath + File.separator + pkg.name + StorageUtil.ENCRYPTED_PACKAGE_SUFFIX),
                        path
                    )
                    String(byteContent, Charsets.UTF_8)
                } else {
                    File("$packageRootDir/$path").readText()
                }
                val jsonJs = JSONObject(jsonContent)

                val key = if (isLazyLoading) "lazyCodes" else "links"
                val packageJssArray = jsonJs.optJSONArray(key)
                val deferredJsFileList = packageJssArray?.let {
                    packageJssArray.toList<String>()
                }?.map { js ->
                    if (js == "appservice.app.js") {
                        pkg.getAppServiceAppJSFileName()
                    } else {
                        js
                    }
                }
                FLog.d(bridgeTag, "loadPackageJs $key : $deferredJsFileList")
                deferredJsFileList ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }
        val allPackageJss = deferredJsFileList.flatten()
        FLog.d(bridgeTag, "loadPackageJs allPackageJss: $allPackageJss")
        // Packages with no listed scripts, or that all failed to parse, complete immediately.
        if (allPackageJss.isEmpty()) {
            FLog.d(bridgeTag, "loadPackageJs allPackageJss is empty")
            valueCallback.onReceiveValue(null)
            return
        }
        // 将已经注入的package js过滤掉
        val packageJss = allPackageJss.filterNot {
            packageManager2.isPackageJsInjected(it)
        }.distinct()
        FLog.d(bridgeTag, "loadPackageJs packageJss: $packageJss")

        // Every script was injected by an earlier call. The caller either finishes now or waits as
        // a pending record until those scripts complete.
        if (packageJss.isEmpty()) {
            //需要注入的分包js都已经注入了
            FLog.d(bridgeTag, "loadPackageJs packageJss is empty")
            //需要判断所有分包包是否已经加载完成，如果已经加载完成，则回调，如果还没有加载完成，则记录当前回调等待所有分包加载完成
            val isPackageJsReady = packageManager2.isAllPackageJsLoaded(allPackageJss)
            if (isPackageJsReady) {
                FLog.d(bridgeTag, "loadPackageJs all packages js is load completed")
                valueCallback.onReceiveValue(null)
            } else {
                //记录当前回调等待所有分包加载完成
                createPendingInjectPackageJsRecord(allPackageJss, valueCallback)
            }
        } else {
            // Scripts are marked before the tag is run, matching the mark-then-inject order in
            // loadPackages.
            packageManager2.markPackageJsListLoaded(packageJss)
            // Each tag already ends in "\n" and the separator adds another. Two files a and b
            // therefore give "<script..a..>\n\n<script..b..>\n".
            val packageJs = packageJss.joinToString(separator = "\n") { js ->
                "<script charset=\"utf-8\" src=\"${replaceJsPath}/$js\" type=\"text/javascript\"></script>\n"
            }
            FLog.d(bridgeTag, "loadPackageJs content: $packageJs")
            val params = JSONObject().put("content", packageJs).toString()

            injectPackagesJs(packageJss, "javascript:window.injectHtml(document.head, $params, \"${createInjectHtmlRecord(packageJss, valueCallback)}\")", valueCallback)
        }

        packages.map { pkg ->
            if (pkg.name.isNotEmpty()) {
                packageManager2.loadedPackageNames.add(pkg.name.orEmpty())
            }
        }
    }

    /**
     * For "injectHtmlCallback", the method argument carries the JSON params with callbackId. Other
     * services go to the base class.
     */
    override fun invoke(service: String?, method: String?, callbackId: String) {
        when (service) {
            "injectHtmlCallback" -> onInjectHtmlCallback(method)
            else -> super.invoke(service, method, callbackId)
        }
    }

    /**
     * executeJavaScript returns a JSON-encoded value, so surrounding quotes are stripped. For
     * example, "\"\"" becomes empty, which counts as blank. A null or blank result schedules
     * completion 200 ms later, and a non-blank result leaves completion to injectHtmlCallback.
     */
    private fun injectPackagesJs(packageJss: List<String>, js: String, callback: ValueCallback<String>) {
        FLog.d(bridgeTag, "injectPackagesJs $js")
        serviceWebView.executeJavaScript(js, object : ValueCallback<String> {
            override fun onReceiveValue(res: String?) {
                FLog.d(bridgeTag, "injectPackagesJs $js, $res")
                val temp = res?.removePrefix("\"")?.removeSuffix("\"")
                if (temp == null || temp.isBlank()) {
                    serviceWebView.postDelayed(Runnable {
                        packageManager2.markPackageJsLoadCompleted(packageJss)
                        checkPendingInjectPackageJsRecords()
                        callback.onReceiveValue(null)
                    }, 200)
                }
            }
        })
    }

    /**
     * Resolves path against the mini-program source directory. Encrypted apps get decrypted bytes
     * decoded as UTF-8. The result is null when the plain file does not exist or encrypted reading
     * yields null.
     */
    override fun evaluate(path: String): String? {
        var result: String? = null
        val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
        if (AppIdUtils.isEncryptedApp(appConfig.appId)) {
            val data = FileUtils.readEncryptedSourceFile(host, path, miniAppSourcePath)
            data?.let {
                result = String(it, Charsets.UTF_8)
            }
        } else {
            val file = File(miniAppSourcePath, path)
            if (!file.exists()) {
                return result
            }
            result = FileUtils2.readContent(file)
        }
        return result
    }


    /**
     * Uses the no-argument check, covering all package scripts rather than one list.
     */
    private fun isPackageJsReady(): Boolean {
        return packageManager2.isAllPackageJsLoaded()
    }

    /**
     * The record for this id is resolved first, so scripts it marks completed can then release
     * pending waiters in the same call.
     */
    private fun onInjectHtmlCallback(paramsString: String?) {
        FLog.d(bridgeTag, "onInjectHtmlCallback $paramsString")
        onEventServiceReady(paramsString)
        checkPendingInjectPackageJsRecords()
    }

    /**
     * The menu button bounding rect is passed only when host is an AppHost, and otherwise null is
     * passed. Any exception is logged and the HTML is returned unchanged.
     */
    private fun injectJSToHTML(serviceHtml: String): String {
        return try {
            val customJs = DebugUtils.isDebugEnabled(activity, host.finAppConfig, finAppInfo)
            val cloudConfigContent = (host as? AppHost)?.menuButtonHelper()?.boundingClientRect()
            val uiconfig = finAppConfig.uiConfig
            buildInjectScript(
                activity,
                serviceHtml,
                uiconfig.isUseNativeLiveComponent,
                null,
                finAppConfig.pageCountLimit,
                customJs,
                finContext.startParams,
                appConfig, cloudConfigContent,
                buildHostInfo(host),
                buildAppInfo(finAppInfo),
                null)
        } catch (e: Exception) {
            FLog.e(bridgeTag, "injectJSToHTML error", e)
            serviceHtml
        }
    }

    /**
     * Writes the bundled HTML to the given path. Failures are logged and not rethrown, so
     * initialize continues with the existing file content.
     */
    private fun onEventServiceStart(serviceHtmlPath: String) {
        try {
            File(serviceHtmlPath).writeText(
                serviceHtmlContent
            )
        } catch (e: Exception) {
            FLog.e(bridgeTag, "generateServiceHtmlByServiceJs error", e)
        }
    }

    /**
     * Gives "webview:" plus the view id. Remote debug uses it as the page title.
     */
    fun getHostComponent(): String {
        return "webview:" + serviceWebView.viewId
    }

    companion object

}
