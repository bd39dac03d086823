/*
 * Shows a scope dialog for the current applet and saves the choices the user made when it closes.
 * The applet id is looked up once, on first use. The home activity and the scope manager are both
 * built from that id when first needed. The dialog can show only if checkScope found a home
 * activity for the id. After that, dismiss writes each non-internal scope through the manager and
 * closes the dialog.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {
    /**
     * In the applet process the id comes from the process-side manager, and elsewhere from the
     * host-side manager. A null id is replaced so that the property stays non-null.
     */
    private val appId: String by lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.currentAppletId ?: ""
        } else {
            FinAppClient.appletApiManager.currentAppletId ?: ""
        }
    }

    /**
     * The safe cast yields null when the activity for this id is missing or is not a home
     * activity, and checkScope then stops.
     */
    private val activity: FinAppHomeActivity? by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity?
    }

    val finAppInfo: FinAppInfo? by lazy {
        FinAppEnv.finContext?.finAppInfo
    }

    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(context, appId)
    }

    private var dialog: AppletScopeCustomDialog? = null

    /**
     * Any open dialog is closed and replaced, so this class holds at most one. Nothing is shown
     * when no home activity matches the id.
     */
    fun checkScope(view: View) {
        val activity = activity
        if (activity == null) {
            FLog.w(TAG, "activity is null")
            return
        }
        dialog?.dismiss()
        dialog = AppletScopeCustomDialog(activity.getHostActivity(), view)
        dialog?.show()
    }

    fun dismiss(list: List<AppletScopeBean>) {
        // Scopes are written only while the dialog is showing. A late or repeated call only logs a
        // warning.
        if (dialog?.isShowing == true) {
            list.forEach {
                FLog.i(TAG, "update ${it.scope}, status: ${it.status}")
                // Scopes in the internal list are logged but never stored by the scope manager.
                if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope)) {
                    scopeManager.updateAppletScope(it)
                }
            }
            dialog?.dismiss()
        } else {
            FLog.w(TAG, "dismiss when dialog is not showing")
        }
    }

    companion object {
        private const val TAG = "ScopeApi"
    }
}
