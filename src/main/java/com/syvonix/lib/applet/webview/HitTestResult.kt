/*
 * Holds one hit-test outcome: an integer type code and optional extra text.
 */
package com.syvonix.lib.applet.webview

data class HitTestResult(val type: Int, val extra: String?)
