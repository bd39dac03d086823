/*
 * Keeps a bounded in-memory list of applet performance entries, pairs start and end trace events
 * to work out durations, and forwards accepted entries to a script-side observer. traceEventStart
 * parks start records in pendingTraces. traceEventEnd finds the matching start, writes the
 * duration and the original start time into the end record, then hands it to addPerformance.
 * addPerformance trims the buffer, records the entry through LogDelegate and calls
 * dispatchToObserver. The observer switch and entry-type filter set by enablePerformanceObserver
 * are read on every dispatch.
 */
package com.syvonix.lib.applet.i.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegate
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.concurrent.CopyOnWriteArrayList

class PerformanceManagerImpl(private val host: Host) :
    IAppletPerformanceManager {

    private var observerEnabled = false
    private var entryTypes: List<String>? = null
    /**
     * Holds inner and non-inner entries alike, but only non-inner entries count against
     * bufferSize.
     */
    private val performances = CopyOnWriteArrayList<Performance>()
    private val pendingTraces = CopyOnWriteArrayList<Performance>()
    /**
     * Cap on non-inner entries; a new value only takes effect on the next non-inner addPerformance
     * call.
     */
    private var bufferSize = 30

    override fun addPerformance(performance: Performance) {
        FLog.d(
            TAG,
            "addPerformance: ${performance.entryType} ${performance.name} ${performance.duration}${performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""}"
        )

        synchronized(performances) {
            // Drop the oldest entries until the non-inner entries fit into the buffer
            if (performances.isNotEmpty() && !performance.isInnerEntry) {
                // Example: bufferSize 30 with 30 non-inner and 5 inner entries stored; adding a
                // non-inner entry removes from the front until count drops to 29, and inner
                // entries removed on the way do not lower count.
                var count = 0
                performances.forEach {
                    if (!it.isInnerEntry) {
                        count++
                    }
                }
                // A size of zero or less empties the whole list before the add; entries being
                // added that are inner skip trimming, so they never evict anything.
                while (!performances.isEmpty() && count >= bufferSize) {
                    val oldestPerformance = performances.removeAt(0)
                    if (!oldestPerformance.isInnerEntry) {
                        count--
                    }
                }
            }
            performances.add(performance)
        }

        LogDelegate.recordPerformance(host.finAppInfo, performance)
        dispatchToObserver(performance)
    }

    override fun enablePerformanceObserver(
        enabled: Boolean,
        entryTypes: List<String>
    ) {
        observerEnabled = enabled
        this.entryTypes = entryTypes
    }

    override fun getPerformanceList(): List<Performance> {
        // Returns a copy, so callers cannot change the buffer through it.
        return performances.toList()
    }

    override fun setPerformanceBufferSize(size: Int) {
        this.bufferSize = size
    }

    override fun traceEventEnd(performance: Performance) {
        // Takes the first queued start with the same type and name; an end record with a null tag
        // matches a start with any tag.
        val startTrace =
            pendingTraces.find {
                it.entryType == performance.entryType
                        && it.name == performance.name
                        && (performance.tag == null || it.tag == performance.tag)
            }
        if (null != startTrace) {
            // Missing times count as 0; a start at 1000 and an end at 1250 give duration 250, and
            // startTime is then rewritten to 1000.
            performance.duration = (performance.startTime ?: 0) - (startTrace.startTime ?: 0)
            performance.startTime = startTrace.startTime
            if (performance.entryType == "navigation" && performance.name == "route") {
                performance.referrerPageId = startTrace.referrerPageId
                performance.referrerPath = startTrace.referrerPath
            }
            // Only the matched start is removed, so repeated pairs with the same name match in
            // arrival order; an unmatched end keeps its own duration and startTime.
            pendingTraces.remove(startTrace)
        }
        FLog.d(
            TAG,
            "trace event end: ${performance.entryType} ${performance.name} ${performance.duration}${performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""}"
        )
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(
            TAG,
            "trace event start: ${performance.entryType} ${performance.name} ${performance.startTime}"
        )
        // No de-duplication: each start waits here until an end consumes it.
        pendingTraces.add(performance)
    }

    /**
     * Sends an entry to the script side only when the observer is on, the entry is not inner, and
     * the filter is empty or lists its type.
     */
    private fun dispatchToObserver(performance: Performance) {
        // 以下过滤的 performance 不会被 performance 的监听返回
        if (!observerEnabled || performance.isInnerEntry) {
            return
        }

        this.entryTypes.let {
            // 上层未配置过滤，或者配置 performance.entryType 在过滤集合内

            if (it.isNullOrEmpty() || it.contains(performance.entryType)) {
                // Each call wraps one serialized entry in a "data" array.
                val data = "{\"data\":[${gSon.toJson(performance)}]}"
                host.sendToServiceJSBridge("onPerformanceObserver", data)
            }
        }
    }

    companion object {
        private const val TAG = "PerformanceManagerImpl"
    }

}
