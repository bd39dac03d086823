package com.syvonix.lib.applet.rest.model

import D2.b_2

/**
 * isChecked and updateTime are mutable; the id, name and code stay fixed.
 */
data class TemplateChannelAuthInfo (
        @b_2("templateId")
        val templateId: String,
        @b_2("channelName")
        val channelName: String,
        @b_2("channelCode")
        val channelCode: String,
        @b_2("isChecked")
        var isChecked: Boolean,
        @b_2("updateTime")
        var updateTime: Long)
