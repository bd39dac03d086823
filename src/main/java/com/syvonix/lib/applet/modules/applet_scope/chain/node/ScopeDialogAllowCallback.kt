/*
 * Receives the answer of a system pre-request for one scope. On allow it shows that scope's
 * dialog. On denial it gives the node a result with allow false, and the dialog is not shown.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

internal class ScopeDialogAllowCallback(private val node: ScopeRequestChainNode, private val param: ScopeRequestChainParam, private val nextDialog: AppletScopeDialogHelper) : (Boolean) -> Unit {
    override fun invoke(allow: Boolean) {
        if (allow) {
            nextDialog.show()
        } else {
            node.callbackOrNext(param, ScopeRequestChainResult().apply {
                this.allow = false
            })
        }
    }
}
