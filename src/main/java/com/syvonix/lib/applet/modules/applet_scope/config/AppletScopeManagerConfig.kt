package com.syvonix.lib.applet.modules.applet_scope.config

/**
 * Options of the scope management page; passed to it as JSON in the "config" extra.
 * appIds limits the page to those applets, title replaces its title.
 */
data class AppletScopeManagerConfig(
    val title: String? = null,
    val appIds: List<String>? = null
)
