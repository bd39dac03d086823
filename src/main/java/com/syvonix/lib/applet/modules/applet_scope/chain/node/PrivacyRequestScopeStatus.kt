package com.syvonix.lib.applet.modules.applet_scope.chain.node

/**
 *  Desc: 申请权限时的 Scope 状态
 *  requestOnceScopeNames 只申请一次的 Scope
 *  alwaysRequestScopeNames 每次都申请的 Scope
 */

data class PrivacyRequestScopeStatus(
    val requestOnceScopeNames: MutableList<String>,
    val alwaysRequestScopeNames: MutableList<String>
)
