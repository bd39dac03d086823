/*
 * Gson model of a channel's code and name, with a status code and update time that can be
 * reassigned.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateChannelInfo (
        @SerializedName("channelCode")
        val channelCode: String,
        @SerializedName("channelName")
        val channelName: String,
        @SerializedName("channelStatus")
        var channelStatus: Int,
        @SerializedName("updateTime")
        var updateTime: Long)
