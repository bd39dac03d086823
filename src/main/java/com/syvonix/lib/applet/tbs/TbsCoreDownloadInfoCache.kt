/*
 * Pairs a download URL with an ETag that may be null.
 */
package com.syvonix.lib.applet.tbs

data class TbsCoreDownloadInfoCache(val url: String, val eTag: String?)
