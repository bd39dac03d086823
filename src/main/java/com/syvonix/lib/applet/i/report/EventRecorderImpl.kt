/*
 * Turns each record call into an event model with its payload and passes it to the base class's
 * handleEvent, together with resolveHost(appId) and the record lambda. The lambda serializes the
 * event with gSon into a ReportEvent under a fresh random id. It then offers the event to each
 * registered reporter whose isSameHost matches; a reporter whose checkEventType answers true gets
 * the event queued in the store of its api_url, and is then told. queryEvents and deleteEvents
 * read and trim those per-store queues, looked up through StoreManager on every call.
 */
package com.syvonix.lib.applet.i.report

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.TypedEvent
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the events of running applets in one queue per store (apiServer) for the reporters that
 * registered for that store.
 */
internal class EventRecorderImpl(private val application: Application) : AbsEventRecorder() {

    private class LaunchPayload(val launch_duration: Long, val desc: String, val start_type: String, val path: String?) :
        EventPayload()

    /**
     * uri defaults to null, so a launch failure carries only its message.
     */
    private class ErrorPayload(val err_msg: String?, val uri: String? = null) : EventPayload()

    private class JsonPayload(val data: Any?) : EventPayload()

    /**
     * Copy-on-write, so a registration during a record loop does not disturb the iteration in
     * progress.
     */
    private val reportHosts = CopyOnWriteArrayList<EventRecorder.ReportHost>()

    private fun store(apiServer: String) = StoreManager.init(application).getServerStore(apiServer)

    /** Each reporter of the event's store decides whether it takes the event. */
    private val record: (Host, Event<*>) -> Unit = { _, event ->
        val reportEvent = ReportEvent(UUID.randomUUID().toString(), event.api_url, event.type, gSon.toJson(event))
        reportHosts.filter { it.isSameHost(reportEvent) }.forEach { reportHost ->
            reportHost.checkEventType(reportEvent) { accepted ->
                if (accepted) {
                    // Queued before onEventRecorded, so the reporter hears only of an event
                    // already in the store; a false answer leaves the store untouched.
                    store(event.api_url).enqueue(reportEvent)
                    reportHost.onEventRecorded(reportEvent)
                }
            }
        }
    }

    override fun recordEvent(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, eventType: String, eventName: String, timestamp: Long,
        payload: String, from: Int
    ) {
        // The payload text is parsed into a generic value and wrapped in JsonPayload, so it is
        // written out as JSON again when the whole event becomes a ReportEvent.
        val event = TypedEvent<EventPayload>(
            eventType, eventName, timestamp, appId, appVersion, sequence, isGray, frameworkVersion, groupId,
            apiServer, JsonPayload(gSon.fromJson(payload, Any::class.java)), from
        )
        handleEvent(resolveHost(appId), event, record)
    }

    override fun recordCustomEvent(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, timestamp: Long, data: String, from: Int
    ) {
        // Custom data goes in as a parsed JsonObject beside an empty EventPayload.
        val event = AppletCustomEvent(
            timestamp, appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, EventPayload(),
            from, gSon.fromJson(data, JsonObject::class.java)
        )
        handleEvent(resolveHost(appId), event, record)
    }

    override fun recordLaunch(
        appId: String, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, launchDuration: Long, desc: String, timestamp: Long,
        startType: String, pagePath: String?, from: Int
    ) {
        val event = AppletLaunchEvent(
            timestamp, appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer,
            LaunchPayload(launchDuration, desc, startType, pagePath), from
        )
        handleEvent(resolveHost(appId), event, record)
    }

    override fun recordLaunchFailed(
        appId: String?, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, errMsg: String, timestamp: Long, from: Int
    ) {
        // Without an app id nothing is recorded; the version, sequence, gray, framework and group
        // values are not passed to the failure event.
        appId ?: return
        handleEvent(resolveHost(appId), AppletStartFailEvent(timestamp, appId, apiServer, ErrorPayload(errMsg), from), record)
    }

    override fun recordDownloadAppletFailed(
        appId: String?, appVersion: String?, sequence: Int?, isGray: Boolean?, frameworkVersion: String?,
        groupId: String?, apiServer: String, uri: String?, errMsg: String?, timestamp: Long, from: Int,
        runningType: EventRecorder.RunningType
    ) {
        appId ?: return
        // The type is fixed and the event name is the running type's name, e.g.
        // APPLET_RUNNING_DEFAULT_OR_DIRECT.
        val event = TypedEvent<EventPayload>(
            "applet_download_fail", runningType.name, timestamp, appId, appVersion, sequence, isGray,
            frameworkVersion, groupId, apiServer, ErrorPayload(errMsg, uri), from
        )
        handleEvent(resolveHost(appId), event, record)
    }

    override fun registerHost(host: EventRecorder.ReportHost) {
        // The equality check keeps one entry per host, so a host registered twice is still offered
        // each event once.
        if (!reportHosts.contains(host)) {
            reportHosts.add(host)
        }
    }

    override fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        // E.g. with 50 events loaded and limit 20, the first 20 come back; a negative limit makes
        // take throw IllegalArgumentException.
        return store(apiServer).load()?.take(limit)
    }

    override fun deleteEvents(apiServer: String, events: List<ReportEvent>) {
        store(apiServer).removeAll(events)
    }
}
