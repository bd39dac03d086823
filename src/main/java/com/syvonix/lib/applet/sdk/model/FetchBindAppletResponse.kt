/*
 * Pairs one page of bound applet entries with the overall total count.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletResponse(
    val items: List<FetchBindAppletInfo>,
    val total: Int
)
