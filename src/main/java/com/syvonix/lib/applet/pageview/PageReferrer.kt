package com.syvonix.lib.applet.pageview

/**
 * The page a page was opened from, and how it was opened.
 */
class PageReferrer(val pagePath: String?, val openType: String)
