/*
 * Holds a favorite-applet list query whose paging defaults to page 1 with 20 items.
 */
package com.syvonix.lib.applet.sdk.model

data class FavoriteAppletListRequest(
    var apiServer: String,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
