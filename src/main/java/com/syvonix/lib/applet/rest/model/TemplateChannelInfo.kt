package com.syvonix.lib.applet.rest.model

import D2.b_2

/**
 * channelStatus and updateTime are mutable; channelCode and channelName are not.
 */
data class TemplateChannelInfo (
        @b_2("channelCode")
        val channelCode: String,
        @b_2("channelName")
        val channelName: String,
        @b_2("channelStatus")
        var channelStatus: Int,
        @b_2("updateTime")
        var updateTime: Long)
