/*
 * When global auto-authorize is on, grants and persists every requested scope and ends the chain;
 * otherwise it forwards the param untouched.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 *  Desc: 检查是否开启小程序自动授权
 *
 */
class ScopeCheckAutoAuthorizeChainNode :
    AbsScopeChainNode() {
    override fun process(param: ScopeRequestChainParam) {
        // Reads the global FinAppEnv config, not param.finAppConfig.
        if (!FinAppEnv.finAppConfig.isAppletAutoAuthorize) {
            nextNode?.process(param)
            return
        }

        //当前请求的权限全部设为允许
        val requestScopeList = param.scopeRequest.requestScopeList
        requestScopeList.forEach {
            it.status = AppletScopeBean.Status.ALLOW
            param.scopeManager.updateAppletScope(it)
        }
        val result = ScopeRequestChainResult()
        // Reports param.allow, so a false set earlier in the chain is still reported even though
        // the scopes were just granted.
        result.allow = param.allow
        param.chainCallback?.onRequestDone(result)
    }
}
