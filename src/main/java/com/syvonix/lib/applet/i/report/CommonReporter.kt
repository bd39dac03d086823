/*
 * Sends at most one device and app summary per seven days to a collection endpoint. scheduleReport
 * checks the persisted time of the last report. It waits a random 2 to 10 seconds on the main
 * thread, then waits for the main looper's next idle moment. From there it builds the record in
 * the background and uploads it. upload signs the request with a nonce, a timestamp and digests,
 * stores the report time, and sends the request without acting on the result.
 */
package com.syvonix.lib.applet.i.report

import android.app.Application
import android.os.Build
import android.os.Looper
import android.util.Base64
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceProperty
import java.io.IOException
import java.util.Locale
import java.util.UUID
import com.syvonix.lib.applet.modules.ext.nullToEmpty

class CommonReporter(private val application: Application) {

    /**
     * Persisted through PreferenceProperty, so the interval survives restarts; 0 means no report
     * has been made yet.
     */
    private var lastReportTime by PreferenceProperty(application, "lastCommonReportTime", 0L)
    private val deviceManager by lazy {
        DeviceManager(application)
    }

    private val mediaTypeJson by lazy {
        "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    fun scheduleReport() {
        // 1000*60*60*24*7 is 604,800,000 ms; a report made three days ago makes this return
        // without scheduling anything.
        if (lastReportTime > 0 && System.currentTimeMillis() - lastReportTime < 1000 * 60 * 60 * 24 * 7) {
            // 不足7天
            return
        }
        MainThreadHandler.getHandler().postDelayed({
            // The idle handler returns false, so it runs once and is then removed from the queue.
            Looper.myQueue().addIdleHandler {
                doAsync {
                    val record = buildRecord()
                    upload(record)
                }
                false
            }
        }, (2..10).random() * 1000L)
    }

    private fun upload(record: CommonReportRecord) {
        // A decode result of null means nothing is sent and lastReportTime stays unchanged.
        val baseUrl = "[Obfu]->aHR0cHM6Ly9hcG0uZmluY2xpcC5jb20=".decodeBase64Value()
        if (baseUrl != null) {
            val json = gSon.toJson(record)
            val fcManager = FinClipCryptoUtil.getSdkCoreManager()
            // apiKey is the upper-cased digest of the JSON body; the body posted below is
            // serialized again from the same record.
            val apiKey = fcManager.messageDigestBySM(json).toUpperCase(Locale.getDefault())
            val nonce = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()
            // The sign covers nonce, timestamp and apiKey joined in that order; only nonce,
            // timestamp and sign appear in the URL.
            val sign = fcManager.messageDigestBySM("nonce=$nonce&timestamp=$timestamp&apiKey=$apiKey")
                .toUpperCase(Locale.getDefault())
            val url = "$baseUrl/api/v1/teamwork/data/common/collect?nonce=$nonce&timestamp=$timestamp&sign=$sign"
            val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(mediaTypeJson, gSon.toJson(record)))
                .build()

            // Stored before the request completes, so a failed send still waits another seven
            // days.
            lastReportTime = System.currentTimeMillis()
            FinHttpManager.getInstance().okhttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing the response releases its connection; the body is never read.
                    response.close()
                }
            })
        }
    }

    // Strips the "[Obfu]->" prefix and Base64-decodes the rest
    private fun String.decodeBase64Value(): String? {
        // Strings without the prefix give null; replace strips every copy of the prefix, and
        // Base64.decode throws on malformed input.
        if (!this.startsWith("[Obfu]->")) {
            return null
        }
        return String(
            Base64.decode(this.replace("[Obfu]->", ""), Base64.DEFAULT),
            Charsets.UTF_8
        )
    }

    private fun buildRecord(): CommonReportRecord {
        val appInfo = CommonAppInfo(
            name = AppInfoUtils.getAppName(application).nullToEmpty(),
            version = AppInfoUtils.getAppVersion(application).nullToEmpty(),
            applicationId = AppInfoUtils.getApplicationId(application).nullToEmpty(),
            appClientVersion = "2.50.1"
        )
        val deviceInfo = DeviceInfo(
            clientId = deviceManager.getDeviceId(),
            platform = "Android",
            osVersion = Build.VERSION.RELEASE,
            brand = Build.BRAND,
            model = Build.MODEL,
            screenSize = "${application.windowHeight()}*${application.windowWidth()}"
        )
        return CommonReportRecord(appInfo = appInfo, deviceInfo = deviceInfo, reportTime = System.currentTimeMillis())
    }
}
