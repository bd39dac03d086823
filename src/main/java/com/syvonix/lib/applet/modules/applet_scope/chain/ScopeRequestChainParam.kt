/*
 * Carries one scope request through every chain node: activity, applet info and config, scope
 * manager, the request itself, and an allow flag that nodes read and can lower.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

/**
 *  Desc: 责任链传递的参数
 *
 */
class ScopeRequestChainParam(
    val activity: FragmentActivity,
    val finAppInfo: FinAppInfo,
    val finAppConfig: FinAppConfig,
    val scopeManager: AppletScopeManager,
    val scopeRequest: ScopeRequest,
    var allow: Boolean = true
) {
    /**
     * Nodes call this to end the chain; when it is null the result is dropped.
     */
    var chainCallback: IScopeRequestChainCallback? = null
}
