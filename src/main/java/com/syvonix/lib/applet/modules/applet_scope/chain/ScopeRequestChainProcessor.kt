/*
 * Holds the head of a linked list of nodes and starts it; each node then decides whether to
 * forward the shared param or end the chain.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode

/**
 *  Desc: 责任链执行器
 *
 */

class ScopeRequestChainProcessor {
    private var firstNode: AbsScopeChainNode? = null

    fun addNode(node: AbsScopeChainNode) {
        if (firstNode == null) {
            firstNode = node
        } else {
            // Appends at the tail, so nodes run in the order they were added.
            firstNode?.setNextNode(node)
        }
    }

    fun start(param: ScopeRequestChainParam) {
        firstNode?.process(param)
    }
}
