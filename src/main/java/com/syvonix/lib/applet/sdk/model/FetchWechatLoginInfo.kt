package com.syvonix.lib.applet.sdk.model

import serialization.JsonKeyName

/**
 * Only extUrls is nullable; every other field, keyed by its own name in JSON, is non-null.
 */
data class FetchWechatLoginInfo(
    @JsonKeyName("wechatOriginId")
    val wechatOriginId: String,
    @JsonKeyName("profileUrl")
    val profileUrl: String,
    @JsonKeyName("phoneUrl")
    val phoneUrl: String,
    @JsonKeyName("paymentUrl")
    val paymentUrl: String,
    @JsonKeyName("extUrls")
    val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    data class WeChatLoginInfoExtUrls(
        @JsonKeyName("fieldName")
        val fieldName: String,
        @JsonKeyName("pageUrl")
        val pageUrl: String
    )
}
