/*
 * Turns the requested scopes into one dialog each and shows them one after another, where each
 * allow leads to the next dialog. All dialogs share a single iterator, so every allow click moves
 * the same cursor forward. When the cursor runs out, the node reports allow true, and a refused
 * pre-request reports allow false. With enablePreRequest on, a system permission request for the
 * scope runs before its dialog appears.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 * 将用户请求的权限列表转换为dialog列表，同时处理的callback的结构为链条结构
 * 如果允许请求request array 向下传递
 */
class ScopeRequestChainNode : AbsScopeChainNode() {

    /**
     * 配置是否在请求用户授权前先设置一次系统权限请求
     */
    var enablePreRequest = true

    /**
     * The callback ignores which dialog fired it and reads only the shared iterator, so dialogs
     * always appear in request-list order.
     */
    private fun setScopeDialogCallback(param: ScopeRequestChainParam, helper: AppletScopeDialogHelper, it: Iterator<AppletScopeDialogHelper>) {
        helper.setRequestCallback(object : AppletScopeDialogHelper.RequestCallback {
            override fun allow() {
                // 所有dialog共用同一个iterator，允许后依次弹出下一个
                if (it.hasNext()) {
                    val nextDialog = it.next()
                    if (enablePreRequest) {
                        param.scopeManager.preRequestAuth(
                            arrayOf(nextDialog.scopeString),
                            ScopeDialogAllowCallback(this@ScopeRequestChainNode, param, nextDialog)
                        )
                    } else {
                        nextDialog.show()
                    }
                } else {
                    callbackOrNext(param, ScopeRequestChainResult().apply {
                        this.allow = true
                    })
                }
            }
        })
    }

    override fun process(param: ScopeRequestChainParam) {
        val dialogs = ArrayList<AppletScopeDialogHelper>().apply {
            addAll(param.scopeRequest.requestScopeList.map { scopeBean ->
                AppletScopeDialogHelper(param.activity, param.finAppInfo, param.finAppConfig, param.scopeManager, scopeBean, null)
            })
        }
        val helperIterator = dialogs.iterator()
        dialogs.forEach {
            setScopeDialogCallback(param, it, helperIterator)
        }
        // Takes the first dialog, which leaves the cursor on the second. An empty request list
        // makes this next() throw. Example with scopes A, B, C: A shows, allow on A yields B,
        // allow on B yields C, and allow on C finds no next and reports allow true.
        val first = helperIterator.next()
        if (enablePreRequest) {
            param.scopeManager.preRequestAuth(arrayOf(first.scopeString)) { allow ->
                if (allow) {
                    first.show()
                } else {
                    callbackOrNext(param, ScopeRequestChainResult().apply {
                        this.allow = false
                    })
                }
            }
        } else {
            first.show()
        }
    }

    companion object {
        private const val TAG = "ScopeRequestChainNode"
    }
}
