/*
 * Common base for event recorders that holds back report events until an applet's basic info is
 * known, then fills blank fields from FinAppInfo and passes each event to a caller-supplied record
 * function. handleEvent is the entry point: it drops the event when the host is null, not a
 * release build, or offline, and otherwise calls recordEvent. Events queued per applet id are
 * flushed before the next event recorded for that host, so queued events are recorded first, in
 * arrival order.
 */
package com.syvonix.lib.applet.i.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostRegistry
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.Event
import java.util.concurrent.ConcurrentHashMap

internal abstract class AbsEventRecorder : EventRecorder {
    /**
     * Queued events keyed by applet id; the lists are changed only under synchronized(this).
     */
    private val pendingRecordEvents by lazy { ConcurrentHashMap<String, ArrayList<Event<*>>>() }

    @Suppress("TooGenericExceptionCaught")
    private fun recordEvent(
        host: Host,
        event: Event<*>,
        record: (Host, Event<*>) -> Unit
    ) {
        try {
            // Close, start-failure and access-exception events are recorded at once, even without
            // basic info, after flushing the queue.
            if (event is AppletCloseEvent || event is AppletStartFailEvent || event is AccessExceptionEvent) {
                flushPending(host, record)
                record(host, fillEventDefaults(event, host.finAppInfo))
            } else {
                if (host.finAppInfo.hasAppletBasicInfo) {
                    flushPending(host, record)
                    record(host, fillEventDefaults(event, host.finAppInfo))
                } else {
                    synchronized(this) {
                        // Queued under the event's applet_id, while flushPending removes by
                        // host.appId, so a queued event is flushed only when the two ids are
                        // equal.
                        pendingRecordEvents.getOrPut(event.applet_id) {
                            arrayListOf()
                        }.add(event)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w("AbsEventRecorder", "record error", e)
        }
    }

    /**
     * Prefers the host of a running FinAppHomeActivity, falls back to the registry, and returns
     * null if neither has one.
     */
    fun resolveHost(appId: String): Host? {
        val host = FinAppEnv.getAppletActivity(appId)
            .let { it as? FinAppHomeActivity }
            ?.getAppHost()
        return host ?: HostRegistry.getHost(appId)
    }

    fun handleEvent(
        host: Host?,
        event: Event<*>,
        record: (Host, Event<*>) -> Unit
    ) {
        // A null host skips both this check and recording, so the event is neither sent nor
        // queued.
        if (host != null && (host.finAppInfo.appType != "release" || host.finAppInfo.finStoreConfig.isOffline)) {
            return
        }
        host?.let {
            recordEvent(it, event, record)
        }
    }

    private fun flushPending(host: Host, record: (Host, Event<*>) -> Unit) {
        // Cheap emptiness check that skips taking the lock when nothing is queued.
        if (pendingRecordEvents.isNotEmpty()) {
            val finAppInfo = host.finAppInfo
            synchronized(this) {
                // The removal and copy happen inside the lock; record runs outside it, on the
                // copy.
                pendingRecordEvents.remove(host.appId)?.toList()
            }?.forEach {
                record(host, fillEventDefaults(it, finAppInfo))
            }
        }
    }

    /**
     * Fills only null fields, changing the given event and returning it; is_gray is set only when
     * organ_id was still null, which is tested before organ_id itself is filled.
     */
    private fun fillEventDefaults(event: Event<*>, info: FinAppInfo): Event<*> {
        return event.apply {
            if (this.applet_ver == null) {
                this.applet_ver = info.appVersion
                this.applet_sequence = info.sequence
            }
            if (this.organ_id == null) {
                this.is_gray = info.isGrayVersion
            }
            if (this.basic_pack_version == null) {
                this.basic_pack_version = info.frameworkVersion
            }
            if (this.organ_id == null) {
                this.organ_id = info.groupId
            }
        }
    }
}
