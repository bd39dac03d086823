package com.syvonix.lib.applet.modules.report.model

import com.google.gson.Gson
import com.syvonix.lib.applet.db.entity.ReportEvent

/** The host app, as told to the store's APM report. */
data class AppInfo(
    val appId: String,
    val appName: String,
    val appVersion: String,
    val sdkKey: String,
    val sdkVersion: String,
    val fingerprint: String
)

data class DeviceInfo(
    val clientId: String,
    val platform: String,
    val osVersion: String,
    val brand: String,
    val model: String,
    val screenSize: String
)

/** A batch of APM events with the app and device they come from. */
data class PrivateReportRecord(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    /** Events as Any, so Gson writes each by its own class, not as the abstract Event. */
    val event: List<Any>,
    val reportTimestamp: Long,
    val extendInfo: Map<String, Any?>
)

/** The host app, as told to the common report. */
data class CommonAppInfo(
    val name: String,
    val version: String,
    val applicationId: String,
    val appClientVersion: String
)

data class CommonReportRecord(val appInfo: CommonAppInfo, val deviceInfo: DeviceInfo, val reportTime: Long)

/**
 * The report settings kept locally: reportInterval in milliseconds, reportMsgSizeThreshold in
 * bytes, cacheTime when they were fetched.
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: Set<String>,
    val cacheTime: Long
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        /** Null when the text is empty or not a cache. */
        @JvmStatic
        fun fromJson(json: String?): ReportConfigCache? {
            if (json.isNullOrEmpty()) {
                return null
            }
            return try {
                Gson().fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

/** The recorded event, read back from its stored JSON. */
@Suppress("UNCHECKED_CAST")
fun ReportEvent.toEvent(): Event<Any> = Gson().fromJson(content, TypedEvent::class.java) as Event<Any>
