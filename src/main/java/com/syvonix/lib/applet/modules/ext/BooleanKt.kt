/*
 * Null-aware Boolean checks in which null counts as neither false nor true.
 */
package com.syvonix.lib.applet.modules.ext

internal val Boolean?.isFalse: Boolean
    get() = this?.let { !this } ?: false

internal val Boolean?.isNotFalse: Boolean
    get() = this?.let { this } ?: true

internal val Boolean?.isNotTrue: Boolean
    get() = this?.let { !this } ?: true
