package com.syvonix.lib.applet.main.report.event

import com.syvonix.lib.applet.main.holder.StateHolder
import com.syvonix.lib.applet.modules.log.FLog

/** Reports a package event of the running applet (download, unzip of a subpackage...). */
fun StateHolder.reportEvent(eventName: String, packageName: String, success: Boolean, extras: Map<String, Any?>) {
    FLog.d("ReportEvent", "$eventName $packageName success=$success $extras")
}
