package com.syvonix.lib.applet.db.entity

// Small records the SDK keeps as JSON in its stores (cache/).

/** How often and when a user last used an applet. */
data class UsedApplet(val id: String, val timeLastUsed: Long, val numberUsed: Int, val userId: String?)

/**
 * Data fetched ahead of an applet start ("pre"), periodically ("periodic"), or the fetch token
 * ("token").
 */
data class BackgroundFetchData(
    val fetchType: String,
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {
    companion object {
        @JvmStatic
        fun createId(fetchType: String): String = "backgroundfetch_$fetchType"
    }
}

/** The certificate pinned for a domain (PEM text). */
data class DomainCrt(val domain: String, val crt: String)

/** Extra store details of an applet, kept under its id. */
data class FinAppletExtInfo(val id: String, val extInfo: String?)

/** A page rendering snapshot kept under its id. */
data class RenderingCache(val id: String, val content: String?)

/** A recorded APM event waiting to be reported to the store at apiUrl; content is its JSON. */
data class ReportEvent(val id: String, val apiUrl: String, val eventType: String, val content: String)

/** A cached response of an applet request. */
data class RequestCache(val cacheId: String, val data: String?) {
    companion object {
        @JvmStatic
        fun createId(id: String): String = "requestcache_$id"
    }
}
