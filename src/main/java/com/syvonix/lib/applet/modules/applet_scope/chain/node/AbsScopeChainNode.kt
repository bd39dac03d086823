/*
 * Base for chain nodes: each keeps a link to its successor, and subclasses implement process,
 * which either forwards the same param or, at the tail, reports a result through the param's
 * callback.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 *  Desc: 责任链节点，主要定义基本行为
 *
 */
abstract class AbsScopeChainNode {
    var nextNode: AbsScopeChainNode? = null
        private set

    /**
     * 传递参数
     */
    abstract fun process(param: ScopeRequestChainParam)

    /**
     * 根据情况 决定是在责任链结束返回回调还是向下传递
     */

    fun callbackOrNext(param: ScopeRequestChainParam, result: ScopeRequestChainResult) {
        if (nextNode == null) {
            // Only the last node delivers this result; with a successor the result is not passed
            // on.
            param.chainCallback?.onRequestDone(result)
        } else {
            nextNode?.process(param)
        }
    }

    /**
     * 设置下一个节点
     */
    internal fun setNextNode(next: AbsScopeChainNode) {
        if (nextNode == null) {
            nextNode = next
        } else {
            // Recurses down the list so the new node lands after the current tail.
            nextNode?.setNextNode(next)
        }

    }
}
