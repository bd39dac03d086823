/*
 * Builds the list of accepted API event names once, on first access, by joining the route actions
 * with an empty list of other events.
 */
package com.syvonix.lib.applet.main.events

private val finAppletApiRouteEvents by lazy {
    arrayOf("appLaunch", "reLaunch", "navigateTo", "navigateBack", "redirectTo", "switchTab")
}

private val otherEvents by lazy {
    arrayOf<String>()
}

val finAppletApiEventTypes by lazy {
    finAppletApiRouteEvents + otherEvents
}
