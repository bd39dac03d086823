/*
 * Exposes the onMemoryWarning API, which lets script code subscribe to or unsubscribe from the
 * host activity's memory trim events. invoke attaches or detaches one lazily built
 * MemoryWarningCallbacks instance on the activity, guarded by the registered flag, and onDestroy
 * detaches it. Each onTrimMemory call is collapsed to one of three running levels. That level is
 * pushed to the service bridge as onMemoryWarningCallback with a JSON level field.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class MemoryWarningModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "MemoryWarningModule"
    }

    private val memoryWarningCallbacks by lazy { MemoryWarningCallbacks() }
    /**
     * Keeps registration idempotent: repeated enable calls register only once, and disable calls
     * while unregistered do nothing.
     */
    private var registered = false

    override fun apis() = arrayOf("onMemoryWarning")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event   param: $param ")
        when (event) {
            "onMemoryWarning" -> {
                // A missing or non-boolean enable counts as false, so the call unsubscribes.
                if (param.optBoolean("enable")) {
                    // 订阅事件
                    registerCallbacks()
                } else {
                    // 取消订阅
                    unregisterCallbacks()
                }
                callback.onSuccess(null)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallbacks()
    }

    private fun registerCallbacks() {
        if (!registered) {
            host.activity.registerComponentCallbacks(memoryWarningCallbacks)
            registered = true
        }
    }

    private fun unregisterCallbacks() {
        if (registered) {
            host.activity.unregisterComponentCallbacks(memoryWarningCallbacks)
            registered = false
        }
    }

    inner class MemoryWarningCallbacks : MemoryTrimListener() {

        override fun onTrimMemory(level: Int) {
            FLog.d(TAG, "onTrimMemory: $level")
            // Levels above RUNNING_LOW (10), such as UI_HIDDEN (20), become RUNNING_CRITICAL (15).
            // Levels 6 to 10 become RUNNING_LOW. Levels of 5 or below become RUNNING_MODERATE.
            val normalized = when {
                level > ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                }
                level > ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                }
                else -> {
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                }
            }
            val obj = JSONObject()
            obj.put("level", normalized)
            host.sendToServiceJSBridge("onMemoryWarningCallback", obj.toString(), 0)
        }

    }

}
