/*
 * Carries a privacy document's HTML, a custom document name and URL, and an update time.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacyInfoRest(
    val htmlStr: String,
    val customDocName: String,
    val customDocUrl: String,
    val updateTime: Long
)
