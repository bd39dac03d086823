/*
 * Sets up the X5 web view core once per process and sends the outcome to every caller waiting on
 * it. initTbs adds each caller's callback to a shared static list, guarded by a lock on the
 * companion object, and only the first caller goes on to do the work. Depending on configuration,
 * it reports disabled, succeeds at once when a core version is already present, fetches and
 * installs a core file from a configured URL (rechecked by ETag on later starts), or leaves the
 * download to QbSdk. Results flow through CallbackDispatcher, whose final events empty the list
 * and clear the in-progress flag so a later initTbs starts over.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.StreamUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.utils.TbsLog
import com.tencent.smtt.utils.TbsLogClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import com.syvonix.lib.applet.modules.ext.doAsync

/**
 * Tbs管理类：用于管理X5内核
 */
internal class TbsManager(private val context: Context) {

    /**
     * onViewInitFinished ends an attempt when it goes through the dispatcher; the download and
     * install events are intermediate reports that keep the waiting list intact.
     */
    interface InitCallback {
        fun onDisabled()
        fun onDownloadProgress(progress: Int)
        fun onDownloadFinished(isSuccess: Boolean)
        fun onInstallFinished()
        fun onViewInitFinished(isInitSuccess: Boolean)
    }

    companion object {
        /**
         * True while an attempt is in flight; it is read and written only inside
         * synchronized(TbsManager) blocks, together with the callbacks list.
         */
        private var initializing = false

        /**
         * Callbacks waiting on the current attempt; the dispatcher takes a snapshot of it under
         * the lock and then calls them outside the lock.
         */
        private val callbacks by lazy { CopyOnWriteArrayList<InitCallback>() }
    }

    /**
     * One client serves both the HEAD revalidation and the GET download of the core file.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).writeTimeout(100, TimeUnit.SECONDS).build()
    }

    /**
     * Reuses a previously downloaded core when its saved URL and ETag still match the server, and
     * otherwise downloads it again; both paths end in install(), which copies the file and hands
     * it to installLocalTbsCore.
     */
    private fun initLocalTbsCore(finAppConfig: FinAppConfig, callback: InitCallback?) {
        FLog.d("Tbs", "initLocalTbsCore")
        // The file name depends on the primary ABI, so on a 64-bit ARM device the URL is
        // tbsCoreUrl + "arm64-v8a_release.tbs", and every other ABI gets the armeabi file.
        val url = finAppConfig.tbsCoreUrl +
                when (Build.CPU_ABI) {
                    "arm64-v8a" -> "arm64-v8a_release.tbs"
                    else -> "armeabi_release.tbs"
                }
        val tbsDir = StorageUtil.getTbsDir(context)
        val tbsCoreFile = File(tbsDir, "tbs_core_release.apk")
        // The download is written to this temporary name and renamed only when complete, so
        // tbsCoreFile never holds a partial download that the startup check would accept.
        val tempFile = File(tbsDir, "tbs_core_release.apk.tmp")
        val tbsCoreDownloadInfoCacheFile = StorageUtil.getTbsCoreDownloadInfoCacheFile(context)

        // Installs from a copy, which leaves tbsCoreFile in place for the ETag check on the next
        // start; a failed copy or install call ends the attempt with onViewInitFinished(false).
        fun install() {
            FLog.d("Tbs", "initLocalTbsCore install")
            val installFile = File(tbsDir, "tbs_core_install.apk")
            try {
                installFile.delete()
                tbsCoreFile.copyTo(installFile, true)
                installLocalTbsCore(installFile, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onViewInitFinished(false)
            }

        }

        fun download() {
            FLog.d("Tbs", "initLocalTbsCore download")
            // The old core and its info file are removed before fetching, so an interrupted
            // download cannot leave a stale pair that passes the reuse check at the bottom of
            // initLocalTbsCore.
            tbsCoreFile.delete()
            tbsCoreDownloadInfoCacheFile.delete()
            if (!tempFile.exists() || !tempFile.isFile) {
                try {
                    val createResult = tempFile.createNewFile()
                    FLog.d("Tbs", "initLocalTbsCore download tempFile isSuccess:$createResult exists:${tempFile.exists()}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            okHttpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    FLog.d("Tbs", "initLocalTbsCore download code: $code")
                    // Any status other than 200 ends the attempt, with both a download failure and
                    // a view failure.
                    if (code != 200) {
                        response.close()
                        tempFile.delete()
                        callback?.onDownloadFinished(false)
                        callback?.onViewInitFinished(false)
                        return
                    }
                    var output: BufferedOutputStream? = null
                    var input: InputStream? = null
                    try {
                        val responseBody = response.body!!
                        // contentLength is -1 when the server sends no length, which makes total
                        // negative, and the total > 0 test below then suppresses all progress
                        // reports.
                        val total = responseBody.contentLength().toFloat()
                        var receiveCount = 0
                        var lastProgress = -1
                        input = responseBody.byteStream()

                        val exists = tempFile.exists()
                        FLog.d("Tbs", "initLocalTbsCore download tempFile exists = $exists")
                        if (!exists) {
                            tempFile.parentFile?.mkdirs()
                            tempFile.createNewFile()
                            FLog.d("Tbs", "initLocalTbsCore download tempFile exists = ${tempFile.exists()}")
                        }
                        output = BufferedOutputStream(FileOutputStream(tempFile))

                        val data = ByteArray(8 * 1024)
                        var count = 0
                        while (input.read(data).also { count = it } != -1) {
                            output.write(data, 0, count)
                            receiveCount += count
                            // For example, with total = 2,000,000 and 500,000 bytes received,
                            // progress = 25; it is reported only when it differs from the last
                            // value, so at most about 101 reports go out.
                            var progress = (receiveCount * 1.0f / total * 100).toInt()
                            if (total > 0 && progress != lastProgress) {
                                FLog.d("Tbs", "initLocalTbsCore Tbs onDownloadProgress : $progress")
                                callback?.onDownloadProgress(progress)
                                lastProgress = progress
                            }
                        }
                        output.flush()

                        // The rename publishes the finished file under the name that both the
                        // startup check and install() use.
                        tempFile.renameTo(tbsCoreFile)
                        callback?.onDownloadFinished(true)
                        // The ETag is stored together with the full URL, so the next start can
                        // revalidate with a HEAD request instead of downloading again.
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore download eTag: $eTag")
                        val cache = TbsCoreDownloadInfoCache(url, eTag)
                        if (tbsCoreDownloadInfoCacheFile.exists()) {
                            if (!tbsCoreDownloadInfoCacheFile.isFile) {
                                tbsCoreDownloadInfoCacheFile.createNewFile()
                            }
                        } else {
                            tbsCoreDownloadInfoCacheFile.createNewFile()
                        }
                        tbsCoreDownloadInfoCacheFile.writeText(gSon.toJson(cache))
                        FLog.d("Tbs", "initLocalTbsCore download success")
                        // Runs on OkHttp's callback thread; installLocalTbsCore moves the SDK
                        // install work onto doAsync.
                        install()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        tempFile.delete()
                        tbsCoreFile.delete()
                        tbsCoreDownloadInfoCacheFile.delete()
                        callback?.onDownloadFinished(false)
                        callback?.onViewInitFinished(false)
                    } finally {
                        StreamUtils.closeQuietly(input, output)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore download failed: ${e.message}")
                    tempFile.delete()
                    callback?.onDownloadFinished(false)
                    callback?.onViewInitFinished(false)
                }
            })
        }

        // A matching ETag installs the cached file, and a changed ETag triggers a fresh download;
        // a non-200 reply or a network failure also installs the cached file, so the existing core
        // is still used when the server can't be reached.
        fun checkDownload(cache: TbsCoreDownloadInfoCache) {
            FLog.d("Tbs", "initLocalTbsCore checkDownload")
            okHttpClient.newCall(Request.Builder().url(url).method("HEAD", null).build()).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    FLog.d("Tbs", "initLocalTbsCore checkDownload code: $code")
                    if (code == 200) {
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore checkDownload eTag: $eTag")
                        if (eTag == cache.eTag) {
                            install()
                        } else {
                            download()
                        }
                    } else {
                        install()
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore checkDownload failed: ${e.message}")
                    install()
                }
            })
        }

        // Reuse requires a non-empty core file and an existing info file; if either is missing,
        // control falls through to download().
        if (tbsCoreFile.exists() && tbsCoreFile.length() > 0 && tbsCoreDownloadInfoCacheFile != null && tbsCoreDownloadInfoCacheFile.exists()) {
            val cacheString = tbsCoreDownloadInfoCacheFile.readText()
            if (!cacheString.isNullOrBlank()) {
                val infoCache: TbsCoreDownloadInfoCache? = try {
                    gSon.fromJson(cacheString, TbsCoreDownloadInfoCache::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                FLog.d("Tbs", "initLocalTbsCore cache: $infoCache")
                // The URL must match, so a change of base URL or ABI forces a new download; a
                // blank or unparsable cache also leads to download().
                if (infoCache != null && infoCache.url == url && !infoCache.eTag.isNullOrBlank()) {
                    checkDownload(infoCache)
                    return
                }
            }
        }
        download()
    }

    /**
     * 初始化Tbs
     */
    fun initTbs(finAppConfig: FinAppConfig, callback: InitCallback? = null) {
        // The disabled check runs before registration, so this callback is told directly and never
        // joins the shared list.
        if (finAppConfig.isDisableTbs) {
            FLog.d("Tbs", "Tbs is disabled")
            callback?.onDisabled()
            return
        }
        // Only the caller that flips initializing to true continues; later callers only add their
        // callback and get the outcome through the first caller's dispatcher.
        synchronized(TbsManager) {
            if (callback != null) {
                callbacks.add(callback)
            }
            if (initializing) {
                FLog.d("Tbs", "Tbs is initializing")
                return
            } else {
                initializing = true
            }
        }

        // The dispatcher reads the shared list on every event, so callbacks added mid-attempt
        // still receive later events and the final result.
        val dispatcher = CallbackDispatcher()

        QbSdk.disableSensitiveApi()
        // 设置日志打印
        TbsLog.setTbsLogClient(TbsLogClient(context))

        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("Tbs", "tbsVersion: $tbsVersion")
        // A positive version means a core is already installed, so the attempt ends at once with
        // success.
        if (tbsVersion > 0) {
            dispatcher.onViewInitFinished(true)
            return
        }
        if (finAppConfig.isUseLocalTbsCore) {
            initLocalTbsCore(finAppConfig, dispatcher)
            return
        }
        // 判断 X5 内核是否可用，若可用则无需调用 QbSdk.reset 方法
        val canLoadX5 = QbSdk.canLoadX5(context)
        FLog.d("Tbs", "Tbs canLoadX5: $canLoadX5")
        // Reset runs only when the core can't be loaded; a loadable core is left as it is.
        if (!canLoadX5) {
            QbSdk.reset(context)
            FLog.d("Tbs", "Tbs reset canLoadX5: ${QbSdk.canLoadX5(context)}")
        }
        QbSdk.setDownloadWithoutWifi(true)
        // x5内核下载监听
        QbSdk.setTbsListener(TbsListenerAdapter(dispatcher))
        QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                FLog.d("Tbs", "onCoreInitFinished")
            }

            override fun onViewInitFinished(isX5Core: Boolean) {
                FLog.d("Tbs", "onViewInitFinished isX5Core: $isX5Core")
                if (isX5Core) {
                    dispatcher.onViewInitFinished(true)
                } else {
                    // A non-X5 result does not end the attempt; polling waits for a core version
                    // to appear and reports success or a timeout.
                    pollCheckTbsInstall(dispatcher, false)
                }
            }
        })
    }

    /**
     * Runs on doAsync so the install call stays off the calling thread. The installer's own
     * callback only logs, and the final result comes from pollCheckTbsInstall.
     */
    private fun installLocalTbsCore(tbsCoreFile: File, callback: InitCallback?) {
        FLog.d("Tbs", "installLocalTbsCore start")
        doAsync {
            try {
                QbSdk.installLocalTbsCore(context, 1, tbsCoreFile.absolutePath)
                QbSdk.initX5Environment(context, InstallPreInitCallback())
                pollCheckTbsInstall(callback, true)
            } catch (e: Exception) {
                FLog.d("Tbs", "installLocalTbsCore：${e.stackTraceToString()}")
                callback?.onViewInitFinished(false)
            }
        }
    }

    /**
     * The first check runs at once (delay 0) and then every 1000 ms; count is 1 at t = 0, so the
     * 60th check, at about 59 s, reports failure. Each call creates its own Timer thread, which is
     * cancelled on success or timeout.
     */
    private fun pollCheckTbsInstall(callback: InitCallback?, isLocalTbsCore: Boolean) {
        try {
            val timer = Timer()
            var count = 0
            timer.schedule(object : TimerTask() {
                override fun run() {
                    count++
                    val tbsVersion = QbSdk.getTbsVersion(context)
                    FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore  pollCheckTbsInstall version: $tbsVersion")
                    if (tbsVersion > 0) {
                        FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall success")
                        callback?.onViewInitFinished(true)
                        timer.cancel()
                    } else if (count >= 60) {
                        callback?.onViewInitFinished(false)
                        timer.cancel()
                    }
                }
            }, 0, 1000)
        } catch (e: Exception) {
            FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall：${e.stackTraceToString()}")
            callback?.onViewInitFinished(false)
        }
    }

    /**
     * Every method copies the list under the lock and calls the copies outside it, so the lock is
     * never held while caller code runs. onDisabled and onViewInitFinished also empty the list and
     * reset initializing, ending the attempt; the other three leave both as they are.
     */
    class CallbackDispatcher : InitCallback {
        override fun onDisabled() {
            val calls = synchronized(TbsManager) {
                callbacks.toList().also {
                    callbacks.clear()
                    initializing = false
                }
            }
            calls.forEach {
                it.onDisabled()
            }
        }

        override fun onInstallFinished() {
            val calls = synchronized(TbsManager) {
                callbacks.toList()
            }
            calls.forEach {
                it.onInstallFinished()
            }
        }

        override fun onViewInitFinished(isInitSuccess: Boolean) {
            val calls = synchronized(TbsManager) {
                callbacks.toList().also {
                    callbacks.clear()
                    initializing = false
                }
            }
            calls.forEach {
                it.onViewInitFinished(isInitSuccess)
            }
        }

        override fun onDownloadProgress(progress: Int) {
            val calls = synchronized(TbsManager) {
                callbacks.toList()
            }
            calls.forEach {
                it.onDownloadProgress(progress)
            }
        }

        override fun onDownloadFinished(isSuccess: Boolean) {
            val calls = synchronized(TbsManager) {
                callbacks.toList()
            }
            calls.forEach {
                it.onDownloadFinished(isSuccess)
            }
        }
    }

    /**
     * Translates SDK listener codes: a download counts as successful only for code 100, and
     * install completion is forwarded only for code 200, with other install codes dropped.
     */
    class TbsListenerAdapter(private val dispatcher: CallbackDispatcher) : TbsListener {
        override fun onDownloadFinish(code: Int) {
            FLog.d("Tbs", "Tbs onDownloadFinish : $code")
            dispatcher.onDownloadFinished(code == 100)
        }

        override fun onInstallFinish(code: Int) {
            FLog.d("Tbs", "Tbs onInstallFinish : $code")
            if (code == 200) {
                dispatcher.onInstallFinished()
            }
        }

        override fun onDownloadProgress(progress: Int) {
            FLog.d("Tbs", "Tbs onDownloadProgress : $progress")
            dispatcher.onDownloadProgress(progress)
        }
    }

    /**
     * Passed to initX5Environment after a local install; it only logs, and pollCheckTbsInstall
     * decides the outcome.
     */
    class InstallPreInitCallback : QbSdk.PreInitCallback {
        override fun onCoreInitFinished() {
            FLog.d("Tbs", "onCoreInitFinished")
        }

        override fun onViewInitFinished(isX5Core: Boolean) {
            FLog.d("Tbs", "onViewInitFinished isX5Core: $isX5Core")
        }

    }

}
