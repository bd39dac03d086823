/*
 * Holds one message template read from JSON under Gson field names, plus two locally set fields.
 * updateAuthResult turns enableStatus and the channel statuses into the authResult string, while
 * authTipText is only stored.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateInfo(
    @SerializedName("messageTemplateId")
    val messageTemplateId: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("authorizationType")
    var authorizationType: Int,
    @SerializedName("subscribeType")
    val subscribeType: Int,
    @SerializedName("enableStatus")
    val enableStatus: Int,
    @SerializedName("channels")
    val channels: List<TemplateChannelInfo>
) {
    var authResult: String = ""
    var authTipText: String = ""

    fun updateAuthResult() {
        // enableStatus 2 always gives "ban", even over an existing "filter".
        if (enableStatus == 2) {
            authResult = "ban"
        } else if (authResult != "filter") {
            if (channels?.isNotEmpty() == true) {
                for (channelInfo in channels) {
                    if (channelInfo.channelStatus == 1) {
                        authResult = "accept"
                        return
                    }
                }

                // Status 1 on any channel outranks status 2, so channel statuses [2, 1] give
                // "accept".
                for (channelInfo in channels) {
                    if (channelInfo.channelStatus == 2) {
                        authResult = "reject"
                        return
                    }
                }

                // An empty channel list, or one with no status 1 or 2, resets the result.
                authResult = ""
            } else {
                authResult = ""
            }
        }
    }
}
