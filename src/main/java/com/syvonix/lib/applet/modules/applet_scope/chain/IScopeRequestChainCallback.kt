package com.syvonix.lib.applet.modules.applet_scope.chain

/** Receives the end of a scope request chain. */
interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}
