/*
 * Lets a host provide a subclass, found by class name, that changes the scope dialog. The is-hide
 * methods hide parts of the default dialog, and onCustomView can supply a view. The subclass
 * reports the user's choice through allow or deny, which forward to invokers assigned within the
 * module.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * <p>
 *     scope弹框拓展框架: 用户自定义弹框内容的处理框架，可以复写此类实现自定义弹框内容
 * </p>
 */
open class ScopeDialogCustomHandler {
    companion object {

        private const val TAG = "ScopeDialogCustomHandler"

        @JvmStatic
        fun getInstance(className: String?): ScopeDialogCustomHandler? {
            return try {
                if (!className.isNullOrEmpty()) {
                    Class.forName(className).newInstance() as ScopeDialogCustomHandler
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "class $className error")
                null
            }
        }
    }

    internal lateinit var allowInvoker: (AppletScopeBean.Status?) -> Unit
    internal lateinit var denyInvoker: () -> Unit

    open fun isHideButton(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean): Boolean {
        return false
    }

    open fun isHideLocationScopeOption(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean): Boolean {
        return false
    }

    open fun isHideTitleAndDescription(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean): Boolean {
        return false
    }

    open fun onCustomView(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean): View? {
        return null
    }

    @JvmOverloads
    fun allow(status: AppletScopeBean.Status? = null) {
        // Calls made before the invoker is assigned are dropped without effect.
        if (::allowInvoker.isInitialized) {
            allowInvoker.invoke(status)
        }
    }

    fun deny() {
        if (::denyInvoker.isInitialized) {
            denyInvoker.invoke()
        }
    }
}
