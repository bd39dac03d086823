package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.i.report.EventRecorder

/**
 * Set once when the SDK starts its reporting; every event goes through it.
 */
internal lateinit var eventRecorder: EventRecorder
