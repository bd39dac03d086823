package com.syvonix.lib.applet.modules.applet_scope.chain

/** Whether every requested scope ended allowed. */
class ScopeRequestChainResult {
    var allow: Boolean = false
}
