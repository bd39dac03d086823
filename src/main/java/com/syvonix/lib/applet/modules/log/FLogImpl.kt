/*
 * Writes each message to Android logcat at the matching priority and skips null or empty messages.
 * init always reports success and updateConfig does nothing, so FLog can use this class as its
 * fallback writer when another implementation can't be loaded or started.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log

class FLogImpl : IFLog {
    override fun d(tag: String, msg: String?) {
        msg?.let {
            // FLog turns a null message without a throwable into "", so such calls leave no logcat
            // line.
            if (msg.isEmpty()) {
                return
            }
            Log.d(tag, it)
        }
    }

    override fun e(tag: String, msg: String?) {
        msg?.let {
            if (msg.isEmpty()) {
                return
            }
            Log.e(tag, it)
        }
    }

    override fun i(tag: String, msg: String?) {
        msg?.let {
            if (msg.isEmpty()) {
                return
            }
            Log.i(tag, it)
        }
    }

    override fun v(tag: String, msg: String?) {
        msg?.let {
            if (msg.isEmpty()) {
                return
            }
            Log.v(tag, it)
        }
    }

    override fun w(tag: String, msg: String?) {
        msg?.let {
            if (msg.isEmpty()) {
                return
            }
            Log.w(tag, it)
        }
    }

    override fun init(context: Context, fLogConfig: FLogConfig): Boolean {
        return true
    }

    override fun updateConfig(context: Context, fLogConfig: FLogConfig) {
    }

}
