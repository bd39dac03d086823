/*
 * Gson-mapped model carrying a WeChat origin id with profile, phone and payment page URLs, plus an
 * optional list of extra page links.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchWechatLoginInfo(
    @SerializedName("wechatOriginId")
    val wechatOriginId: String,
    @SerializedName("profileUrl")
    val profileUrl: String,
    @SerializedName("phoneUrl")
    val phoneUrl: String,
    @SerializedName("paymentUrl")
    val paymentUrl: String,
    @SerializedName("extUrls")
    val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    /**
     * One extra link pairs a field name with its page URL; the enclosing extUrls list is nullable.
     */
    data class WeChatLoginInfoExtUrls(
        @SerializedName("fieldName")
        val fieldName: String,
        @SerializedName("pageUrl")
        val pageUrl: String
    )
}
