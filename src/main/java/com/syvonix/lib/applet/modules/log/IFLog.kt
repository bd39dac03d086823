package com.syvonix.lib.applet.modules.log

import android.content.Context

/**
 * A log sink that FLog hands its lines to.
 */
interface IFLog {
    fun d(tag: String, msg: String?)
    fun e(tag: String, msg: String?)
    fun i(tag: String, msg: String?)
    fun v(tag: String, msg: String?)
    fun w(tag: String, msg: String?)
    fun init(context: Context, fLogConfig: FLogConfig): Boolean
    fun updateConfig(context: Context, fLogConfig: FLogConfig)
}
