/*
 * Collects report events recorded for the configured API server and uploads them as signed
 * requests, either as a batch or, for a single large event, on its own. EventRecorder calls into
 * this class through the ReportHost methods once registerListener has run: each recorded event for
 * this server triggers checkReport, which loads up to 300 stored events and, after
 * ReportConfigManager supplies the report config, sends them when the count or time threshold is
 * reached. Every send is gated by the config's reportable flag and waits a random 0–10 s on the
 * main handler before running on a one-thread pool. A failed or rejected request is re-signed and
 * retried once after 30 s, and a successful response refreshes the cached config.
 */
package com.syvonix.lib.applet.i.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.PreferenceProperty
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 数据上报
 */
internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) : EventRecorder.ReportHost {

    /**
     * The last-report timestamp is persisted in preferences under a key prefixed with the API
     * server, so each server keeps its own value, with 0 meaning never set.
     */
    private val lastReportTimeStorage: PreferenceProperty<Long> =
        PreferenceProperty(application, "${finStore.finStoreConfig.apiServer}_lastReportTime", 0L)

    /**
     * Reads and writes go straight through lastReportTimeStorage, so the value survives restarts
     * and is shared by every reporter built for the same server.
     */
    private var lastReportTime by lastReportTimeStorage

    private val finStoreConfig by lazy {
        finStore.finStoreConfig
    }
    private val deviceManager by lazy { DeviceManager(application) }

    /**
     * A single worker thread, so delayed sends and their retries run one at a time; it is used
     * only through execute, not for scheduling.
     */
    private val threadPool: ExecutorService by lazy { Executors.newScheduledThreadPool(1) }

    private val reportConfigManager: ReportConfigManager by lazy {
        ReportConfigManager(application, finStore)
    }

    /**
     * Passed to the API as the content encoding, so compression of the upload body depends only on
     * the isEnableApmDataCompression flag.
     */
    private val compressType: String = if (finAppConfig.isEnableApmDataCompression) {
        "gzip"
    } else {
        ""
    }

    /**
     * On the very first run there is no stored time, so the clock starts now and the first batch
     * waits a full reportInterval unless the count threshold is reached sooner.
     */
    init {
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
    }

    /**
     * Builds a fresh AppInfo on each call, using empty strings where AppInfoUtils returns null.
     */
    private fun createAppInfo(): AppInfo {
        return AppInfo(
            appId = AppInfoUtils.getApplicationId(application).nullToEmpty(),
            appName = AppInfoUtils.getAppName(application).nullToEmpty(),
            appVersion = AppInfoUtils.getAppVersion(application).nullToEmpty(),
            sdkKey = finStoreConfig.sdkKey,
            sdkVersion = "2.50.1",
            fingerprint = finStoreConfig.fingerprint
        )
    }

    /**
     * screenSize is formatted as height*width, for example 2400*1080.
     */
    @SuppressLint("HardwareIds")
    private fun createDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            clientId = deviceManager.getDeviceId(),
            platform = "Android",
            osVersion = Build.VERSION.RELEASE,
            brand = Build.BRAND,
            model = Build.MODEL,
            screenSize = "${application.windowHeight()}*${application.windowWidth()}"
        )
    }

    /**
     * An event belongs to this reporter only when its apiUrl equals the configured apiServer
     * exactly.
     */
    override fun isSameHost(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * Answers asynchronously: false at once for another server, otherwise true only when the event
     * type is listed in the config's reportMsgTypes.
     */
    override fun checkEventType(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }

        reportConfigManager.checkReportConfigCache(ReportEventTypeCallback(event, result))
    }

    fun registerListener() {
        eventRecorder.registerHost(this)
    }

    /**
     * Decides whether one event is large enough to be uploaded alone; the callback gets true only
     * when that upload has been scheduled, and false leaves the event to the normal batch path.
     */
    override fun checkSingleReport(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }

        // The request is built and signed before the config is known, so the signature already
        // covers this single event when it is sent.
        val eventModel = event.toEvent()
        val reqData = PrivateReportRecord(
            appInfo = createAppInfo(),
            deviceInfo = createDeviceInfo(),
            event = listOf(eventModel),
            reportTimestamp = System.currentTimeMillis(),
            extendInfo = finAppConfig.apmExtendInfo ?: emptyMap()
        )
        val reportExp = PrivateReportExp(clientId = deviceManager.getDeviceId())
        val req = PrivateReportReq(reqData, reportExp)
        req.generateSign(secret = finStoreConfig.sdkSecret, cryptType = finStoreConfig.cryptType)

        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onResult(reportConfigCache: ReportConfigCache) {
                // Only the event model is measured, not the whole record with app and device info;
                // a null JSON result counts as 0 bytes.
                val str = gSon.toJson(eventModel)
                val reqSize = str?.toByteArray()?.size
                val reqSizeValue = reqSize.orZero()
                FLog.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSizeValue" +
                            ", event : $event" +
                            ", reportConfigCache : $reportConfigCache"
                )
                // The size must be strictly above the threshold; with a threshold of 1024, a
                // 1500-byte event goes alone while a 1024-byte event does not.
                if (reqSizeValue > reportConfigCache.reportMsgSizeThreshold) {
                    singleReport(req)
                    result(true)
                } else {
                    result(false)
                }
            }
        })
    }

    /**
     * Called after each recorded event for this server; it either sends the stored batch now or
     * returns and waits for a later call.
     */
    fun checkReport() {
        FLog.d(
            TAG,
            "checkReport events lastReportTime : $lastReportTime   currentThread = ${Thread.currentThread().name}"
        )
        // At most 300 events are read per batch, so any extra events stay stored for a later
        // round.
        val events = eventRecorder.queryEvents(finStoreConfig.apiServer, 300)
        val eventCount = events?.size
        FLog.d(TAG, "checkReport events : size=$eventCount, $events")
        // A null or empty result returns before the config is fetched, so no request is made.
        if (eventCount == null || eventCount < 1) {
            return
        }
        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onResult(reportConfigCache: ReportConfigCache) {
                FLog.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
                // Reaching reportCountThreshold skips the time check and sends at once; below it,
                // the batch waits for reportInterval. For example, with a threshold of 50, an
                // interval of 60000 and 10 events, a last report 20 s ago returns here, while one
                // 70 s ago sends.
                if (eventCount < reportConfigCache.reportCountThreshold) {
                    FLog.d(TAG, "checkReport lastReportTime : $lastReportTime")
                    if (lastReportTime > 0) {
                        val interval = System.currentTimeMillis() - lastReportTime
                        FLog.d(TAG, "checkReport interval : $interval")
                        if (interval < reportConfigCache.reportInterval) {
                            FLog.d(TAG, "checkReport interval : $interval, ${reportConfigCache.reportInterval}")
                            return
                        }
                    }
                }
                // events is non-null here because eventCount was null-checked above.
                val reportEvents = events!!.map { it.toEvent() }
                buildAndReport(events, reportEvents)
            }
        })
    }

    /**
     * Events for other servers are ignored here, so each reporter handles only its own server's
     * events.
     */
    override fun onEventRecorded(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            return
        }

        checkReport()
    }

    /**
     * Wraps the converted events with fresh app and device info and the send time; a missing
     * apmExtendInfo becomes an empty map.
     */
    private fun buildAndReport(events: List<ReportEvent>, reportEvents: List<Event<Any>>) {
        val reqData = PrivateReportRecord(
            appInfo = createAppInfo(),
            deviceInfo = createDeviceInfo(),
            event = reportEvents,
            reportTimestamp = System.currentTimeMillis(),
            extendInfo = finAppConfig.apmExtendInfo ?: emptyMap()
        )
        reportRecord(events, reqData)
    }

    @SuppressLint("CheckResult")
    private fun reportRecord(
        events: List<ReportEvent>,
        reqData: PrivateReportRecord
    ) {
        FLog.d(TAG, "report : $reqData")
        val reportExp = PrivateReportExp(clientId = deviceManager.getDeviceId())
        val req = PrivateReportReq(reqData, reportExp)
        // Signing uses the SDK secret and crypt type from the store config, and must finish before
        // the request is sent.
        req.generateSign(secret = finStoreConfig.sdkSecret, cryptType = finStoreConfig.cryptType)
        sendReport(events, req)
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendReport(
        events: List<ReportEvent>,
        req: PrivateReportReq
    ) {
        // The timestamp is advanced and the events are removed from the recorder before the
        // reportable check, so this happens even when no request goes out, and the next
        // checkReport will not read the same events again.
        lastReportTime = System.currentTimeMillis()
        eventRecorder.deleteEvents(finStoreConfig.apiServer, events)

        // The retry counter is created once per batch and shared by every scheduling round of that
        // request, which caps the number of retries.
        val retry = Ref.IntRef()
        val logger = LastReportTimeLogger()
        val scheduler = ReportScheduler(retry, req, logger)

        reportConfigManager.checkReportConfigCache(ReportableCheckCallback(scheduler))
    }

    /**
     * Unlike sendReport, this path neither deletes stored events nor updates lastReportTime.
     */
    @SuppressLint("StaticFieldLeak")
    private fun singleReport(req: PrivateReportReq) {
        val retry = Ref.IntRef()
        val scheduler = SingleReportScheduler(retry, req)
        reportConfigManager.checkReportConfigCache(SingleReportableCheckCallback(scheduler))
    }

    /**
     * Adapts the config result to the boolean callback of checkEventType.
     */
    private class ReportEventTypeCallback(
        private val event: ReportEvent,
        private val result: (Boolean) -> Unit
    ) : ReportConfigManager.ReportConfigCallback {
        override fun onResult(reportConfigCache: ReportConfigCache) {
            val eventType = event.eventType
            val types = reportConfigCache.reportMsgTypes
            FLog.d(TAG, "onCheckEventType $eventType, $types")
            result(types.contains(eventType))
        }
    }

    /**
     * Runs the scheduler only when the config marks reporting as enabled; otherwise the request is
     * simply never sent.
     */
    private class ReportableCheckCallback(
        private val action: ReportScheduler
    ) : ReportConfigManager.ReportConfigCallback {
        override fun onResult(reportConfigCache: ReportConfigCache) {
            if (reportConfigCache.reportable) {
                action()
            }
        }
    }

    /**
     * Used at the end of the batch path, after success or after the last retry, to log the current
     * lastReportTime.
     */
    private inner class LastReportTimeLogger : () -> Unit {
        override fun invoke() {
            FLog.d(TAG, "report lastReportTime : $lastReportTime")
        }
    }

    /**
     * Each call schedules one send of the same signed request, and a retry calls it again with the
     * shared retry counter.
     */
    private inner class ReportScheduler(
        private val retry: Ref.IntRef,
        private val req: PrivateReportReq,
        private val logger: LastReportTimeLogger
    ) : () -> Unit {
        override fun invoke() {
            val action = RetryAction()
            val requestAction = ReportRequestAction(action)
            // 0~10 秒内随机延迟后发起请求
            val random = LongRange(0, 10 * 1000L)
            // LongRange is inclusive, so the delay is any value from 0 to 10000 ms.
            val delay = random.random()
            FLog.d(TAG, "report delay : $delay")
            // The delay is timed on the main handler, but the work is handed to threadPool so the
            // request is not started from the main thread.
            MainThreadHandler.getHandler().postDelayed(ReportDelayTask(requestAction), delay)
        }

        private inner class RetryAction : () -> Unit {
            override fun invoke() {
                // Only the first failure retries, because the counter is still 0 then; a second
                // failure finds 1 and only logs.
                if (retry.element < 1) {
                    FLog.d(TAG, "report onRetry")
                    // 重新签名后再次调度上报
                    req.resetData(
                        secret = finStoreConfig.sdkSecret,
                        cryptType = finStoreConfig.cryptType
                    )
                    // The request was re-signed just above, so the retry does not resend the old
                    // signature; this call only posts a new delayed task, so the counter is raised
                    // before that task can run.
                    this@ReportScheduler.invoke()
                    retry.element++
                } else {
                    logger()
                }
            }
        }

        private inner class ReportRequestAction(
            private val retryAction: RetryAction
        ) : () -> Unit {
            override fun invoke() {
                FLog.d(TAG, "server : ${finStoreConfig.apiServer}\r\nreq : $req")
                // The store config travels as JSON next to the request, and the response may carry
                // a new report config.
                ApiClientHolder.getAppStoreApi().reportPrivateApm(
                    sdkConfig = gSon.toJson(finStoreConfig),
                    request = req,
                    contentEncoding = compressType
                ).enqueue(ReportRequestCallback())
            }

            private inner class ReportRequestCallback : Callback<ApiResponse<ReportConfig>> {
                /**
                 * Transport errors such as a timeout or no network come here and wait 30 s before
                 * the retry check.
                 */
                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:${t.message}")
                    FLog.e("PrivateReporter", "report error : ${t.message}")
                    MainThreadHandler.getHandler().postDelayed(RequestErrorRetry(), 30 * 1000)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    if (response.isSuccessful) {
                        // On success the body is taken as the API wrapper, and its data, which may
                        // be null, is handed to the config manager.
                        val data = response.body() as ApiResponse<ReportConfig?>
                        FLog.d(TAG, "report success")
                        reportConfigManager.updateReportConfigCache(data.data)
                        logger()
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        // A blank errorMsg falls back to bodyError for the log.
                        val errorMsg = error.errorMsg.takeIf { !it.isBlank() } ?: error.bodyError
                        FLog.e(TAG, "report error : $errorMsg")
                        // A non-2xx response takes the same 30 s retry path as a transport error.
                        MainThreadHandler.getHandler().postDelayed(RequestFailureRetry(), 30 * 1000)
                    }
                }

                /**
                 * Moves the retry from the main handler to the worker thread after the 30 s wait.
                 */
                private inner class RequestFailureRetry : Runnable {
                    override fun run() {
                        threadPool.execute(RequestFailureRetryRun())
                    }

                    private inner class RequestFailureRetryRun : Runnable {
                        override fun run() {
                            retryAction.invoke()
                        }
                    }
                }

                /**
                 * The same main-handler-then-worker hand-off as RequestFailureRetry, used for
                 * transport failures.
                 */
                private inner class RequestErrorRetry : Runnable {
                    override fun run() {
                        threadPool.execute(RequestErrorRetryRun())
                    }

                    private inner class RequestErrorRetryRun : Runnable {
                        override fun run() {
                            retryAction.invoke()
                        }
                    }
                }
            }
        }

        /**
         * Runs the request on the worker thread once the random delay has passed on the main
         * handler.
         */
        private inner class ReportDelayTask(
            private val action: ReportRequestAction
        ) : Runnable {
            override fun run() {
                threadPool.execute(ReportDelayRun())
            }

            private inner class ReportDelayRun : Runnable {
                override fun run() {
                    action.invoke()
                }
            }
        }
    }

    /**
     * Gates the single-event send on the reportable flag in the same way as
     * ReportableCheckCallback.
     */
    private class SingleReportableCheckCallback(
        private val action: SingleReportScheduler
    ) : ReportConfigManager.ReportConfigCallback {
        override fun onResult(reportConfigCache: ReportConfigCache) {
            if (reportConfigCache.reportable) {
                action()
            }
        }
    }

    /**
     * Mirrors ReportScheduler for one oversized event, but has no lastReportTime logger.
     */
    private inner class SingleReportScheduler(
        private val retry: Ref.IntRef,
        private val req: PrivateReportReq
    ) : () -> Unit {
        override fun invoke() {
            val action = SingleRetryAction()
            val requestAction = SingleReportRequestAction(action)
            // 0~10 秒内随机延迟后发起请求
            val random = LongRange(0, 10 * 1000L)
            val delay = random.random()
            FLog.d(TAG, "singleReport delay : $delay")
            MainThreadHandler.getHandler().postDelayed(SingleReportDelayTask(requestAction), delay)
        }

        private inner class SingleRetryAction : () -> Unit {
            override fun invoke() {
                // As with batches, a single event is retried at most once; once the counter
                // reaches 1, a later failure does nothing.
                if (retry.element < 1) {
                    FLog.d(TAG, "singleReport onRetry")
                    // 重新签名后再次调度上报
                    req.resetData(
                        secret = finStoreConfig.sdkSecret,
                        cryptType = finStoreConfig.cryptType
                    )
                    this@SingleReportScheduler.invoke()
                    retry.element++
                }
            }
        }

        private inner class SingleReportRequestAction(
            private val retryAction: SingleRetryAction
        ) : () -> Unit {
            override fun invoke() {
                ApiClientHolder.getAppStoreApi().reportPrivateApm(
                    sdkConfig = gSon.toJson(finStoreConfig),
                    request = req,
                    contentEncoding = compressType
                ).enqueue(SingleReportRequestCallback())
            }

            private inner class SingleReportRequestCallback : Callback<ApiResponse<ReportConfig>> {
                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:${t.message}")
                    FLog.e("PrivateReporter", "singleReport error : ${t.message}")
                    MainThreadHandler.getHandler().postDelayed(SingleRequestErrorRetry(), 30 * 1000)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body() as ApiResponse<ReportConfig?>
                        FLog.d(TAG, "singleReport success $req")
                        // A single-event success also refreshes the cached report config, so later
                        // checks use the thresholds from the newest response.
                        reportConfigManager.updateReportConfigCache(data.data)
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        val errorMsg = error.errorMsg.takeIf { !it.isBlank() } ?: error.bodyError
                        FLog.e(TAG, "singleReport error : $errorMsg")
                        // A rejected single send waits 30 s and then goes through
                        // SingleRetryAction on the worker thread.
                        MainThreadHandler.getHandler().postDelayed(SingleRequestFailureRetry(), 30 * 1000)
                    }
                }

                private inner class SingleRequestFailureRetry : Runnable {
                    override fun run() {
                        threadPool.execute(SingleRequestFailureRetryRun())
                    }

                    private inner class SingleRequestFailureRetryRun : Runnable {
                        override fun run() {
                            retryAction.invoke()
                        }
                    }
                }

                private inner class SingleRequestErrorRetry : Runnable {
                    override fun run() {
                        threadPool.execute(SingleRequestErrorRetryRun())
                    }

                    private inner class SingleRequestErrorRetryRun : Runnable {
                        override fun run() {
                            retryAction.invoke()
                        }
                    }
                }
            }
        }

        /**
         * Hands the delayed single-event request to the worker thread, as ReportDelayTask does for
         * batches.
         */
        private inner class SingleReportDelayTask(
            private val action: SingleReportRequestAction
        ) : Runnable {
            override fun run() {
                threadPool.execute(SingleReportDelayRun())
            }

            private inner class SingleReportDelayRun : Runnable {
                override fun run() {
                    action.invoke()
                }
            }
        }
    }

    companion object {
        private const val TAG = "PrivateReporter"
    }
}
