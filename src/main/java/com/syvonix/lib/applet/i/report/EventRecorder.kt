/*
 * Declares the recording side of applet event reports. Each record method takes the applet's
 * identity fields, the store's apiServer, a timestamp and event-specific data, and offers the
 * event to the registered ReportHost reporters. queryEvents and deleteEvents let a reporter read,
 * and then remove, what is queued for one store.
 */
package com.syvonix.lib.applet.i.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * Records APM events of applets per store (apiServer) until a reporter sends and deletes them.
 */
interface EventRecorder {

    /** How the applet that produced an event was started. */
    enum class RunningType {
        /**
         * Its name is sent as the event name of a download failure.
         */
        APPLET_RUNNING_DEFAULT_OR_DIRECT
    }

    /** A reporter of one store, told about each recorded event. */
    interface ReportHost {
        fun isSameHost(event: ReportEvent): Boolean

        /**
         * Answers through result; only a true answer gets the event queued and passed to
         * onEventRecorded.
         */
        fun checkEventType(event: ReportEvent, result: (Boolean) -> Unit)

        fun checkSingleReport(event: ReportEvent, result: (Boolean) -> Unit)

        fun onEventRecorded(event: ReportEvent)
    }

    fun recordEvent(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, eventType: String, eventName: String, timestamp: Long,
        payload: String, from: Int
    )

    fun recordCustomEvent(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, timestamp: Long, data: String, from: Int
    )

    fun recordLaunch(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, launchDuration: Long, desc: String, timestamp: Long,
        startType: String, pagePath: String?, from: Int
    )

    fun recordLaunchFailed(
        appId: String?, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, errMsg: String, timestamp: Long, from: Int
    )

    fun recordDownloadAppletFailed(
        appId: String?, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, uri: String?, errMsg: String?, timestamp: Long, from: Int,
        runningType: RunningType
    )

    fun registerHost(host: ReportHost)

    /**
     * Null when the store loads nothing; otherwise at most limit events, taken from the start of
     * the loaded list.
     */
    fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>?

    fun deleteEvents(apiServer: String, events: List<ReportEvent>)
}
