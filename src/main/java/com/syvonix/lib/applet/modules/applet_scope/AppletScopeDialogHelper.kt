/*
 * Shows one non-cancelable AlertDialog for a single scope. An optional custom handler may hide the
 * title and description, add its own view, or hide the buttons; it receives allow and deny
 * invokers, so its own controls can end the dialog. Both paths store the decision through the
 * scope manager, which notifies listeners. Allowing then calls the request callback, which must be
 * set before show for the result to reach anyone; denying ends the manager's pending request.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler

/**
 * The dialog asking the user for one scope. Allowing stores ALLOW and calls the request callback;
 * refusing stores DISALLOW and ends the scope manager's request refused.
 */
class AppletScopeDialogHelper(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val finAppConfig: FinAppConfig,
    private val scopeManager: AppletScopeManager,
    private val scopeBean: AppletScopeBean,
    customHandler: ScopeDialogCustomHandler?
) {
    /** The given handler, else one of the class the host's config names. */
    private val customHandler = customHandler ?: ScopeDialogCustomHandler.getInstance(finAppConfig.scopeDialogCustomHandlerClass)

    /**
     * Only allowing is reported here; a refusal goes through the scope manager instead.
     */
    interface RequestCallback {
        fun allow()
    }

    private var requestCallback: RequestCallback? = null

    val scopeString: String get() = scopeBean.scope

    fun setRequestCallback(callback: RequestCallback) {
        requestCallback = callback
    }

    fun show() {
        // On a finishing activity nothing is shown, so neither allow nor deny happens and no
        // callback fires.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity).setCancelable(false)
        val handler = customHandler
        // Without a handler the title and description are always shown.
        val hideTitle = handler?.isHideTitleAndDescription(activity, finAppInfo, scopeBean) == true
        if (!hideTitle) {
            builder.setTitle(activity.getString(R.string.fin_applet_scope_request_title, finAppInfo.appTitle.orEmpty()))
            builder.setMessage(scopeDescription())
        }
        handler?.onCustomView(activity, finAppInfo, scopeBean)?.let { builder.setView(it) }
        // When the handler hides the buttons, only its invokers can close the dialog, because
        // setCancelable(false) ignores back presses and outside touches.
        if (handler?.isHideButton(activity, finAppInfo, scopeBean) != true) {
            builder.setPositiveButton(R.string.fin_applet_allow) { _, _ -> onAllow() }
            builder.setNegativeButton(R.string.fin_applet_scope_location_disallow) { _, _ -> onDeny() }
        }
        val dialog = builder.create()
        if (handler != null) {
            // The invokers must dismiss the dialog themselves; the default buttons are dismissed
            // automatically by AlertDialog.
            handler.allowInvoker = {
                dialog.dismiss()
                onAllow()
            }
            handler.denyInvoker = {
                dialog.dismiss()
                onDeny()
            }
        }
        dialog.show()
    }

    private fun scopeDescription(): String {
        // The description is the entry at the scope's index in ALL_SCOPE_LIST: "scope.camera" at
        // index 4 takes the fifth name. An unlisted scope gives -1, getOrNull yields null, and the
        // raw scope string is shown.
        val index = AppletScopeBean.ALL_SCOPE_LIST.indexOf(scopeBean.scope)
        return activity.resources.getStringArray(R.array.fin_applet_scope_names).getOrNull(index) ?: scopeBean.scope
    }

    private fun onAllow() {
        // The status is set on the shared bean itself before it is persisted, so holders of the
        // same bean see the decision too.
        scopeBean.status = AppletScopeBean.Status.ALLOW
        scopeManager.updateAppletScope(scopeBean)
        requestCallback?.allow()
    }

    private fun onDeny() {
        scopeBean.status = AppletScopeBean.Status.DISALLOW
        scopeManager.updateAppletScope(scopeBean)
        // Ends the request that is still pending as refused.
        scopeManager.denyRequest()
    }
}
