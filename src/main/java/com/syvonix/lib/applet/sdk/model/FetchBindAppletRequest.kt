/*
 * Describes a paged query that defaults to page 1, 20 items per page and LISTED status.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletRequest(
    var apiServer: String,
    var appClass: String,
    val appStatus: AppletStatus = AppletStatus.LISTED,
    var containForbidden: Boolean = false,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
