/*
 * Gson model linking a template to one channel by code and name, with a checked flag and update
 * time that can be reassigned after parsing.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateChannelAuthInfo (
        @SerializedName("templateId")
        val templateId: String,
        @SerializedName("channelName")
        val channelName: String,
        @SerializedName("channelCode")
        val channelCode: String,
        @SerializedName("isChecked")
        var isChecked: Boolean,
        @SerializedName("updateTime")
        var updateTime: Long)
