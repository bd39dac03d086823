/*
 * Immutable record of whether a user has favorited an applet.
 */
package com.syvonix.lib.applet.favorite2

internal data class AppletFavoriteBean(
    val userId: String,
    val appId: String,
    val state: Boolean
)
