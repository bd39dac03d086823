/*
 * Answers checkIsOpenAccessibility with a JSON object whose open field is true only when
 * accessibility is enabled, touch exploration is on, and at least one enabled service gives spoken
 * feedback. A missing manager or service list counts as false, so this event always reports
 * success; other event names are ignored without calling the callback.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("checkIsOpenAccessibility")
    }

    private fun checkAccessibility(callback: ICallback) {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val accessibilityEnabled = manager?.isEnabled?: false
        val touchExplorationEnabled = manager?.isTouchExplorationEnabled?: false

        // The service list is queried only when both flags are already on; otherwise the result is
        // false without asking for it.
        val isTalkbackEnabled = if (accessibilityEnabled && touchExplorationEnabled) {
            val serviceList =
                manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            serviceList?.isNotEmpty()?: false
        } else {
            false
        }
        val res = JSONObject().put("open", isTalkbackEnabled)
        FLog.d(TAG, "checkIsOpenAccessibility res : $res")
        callback.onSuccess(res)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "checkIsOpenAccessibility" -> checkAccessibility(callback)
            else -> {
            }
        }
    }

    companion object {
        private const val TAG = "InnerApi"
    }
}
