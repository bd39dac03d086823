package com.syvonix.lib.applet.domain

/**
 * The outcome of checking a url against the applet's domain lists.
 */
enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_PORT_EXCEEDS_LIMIT,
    ILLEGAL_NOT_IN_DOMAIN_LIST,
    ILLEGAL_IN_BLACKLIST;

    fun isAllowed(): Boolean = this == LEGAL
}
