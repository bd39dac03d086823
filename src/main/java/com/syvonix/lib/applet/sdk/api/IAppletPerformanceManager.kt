package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

/** Collects an applet's performance entries and pairs trace start/end events. */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    fun enablePerformanceObserver(enabled: Boolean, entryTypes: List<String>)

    fun getPerformanceList(): List<Performance>

    fun setPerformanceBufferSize(size: Int)

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)
}
