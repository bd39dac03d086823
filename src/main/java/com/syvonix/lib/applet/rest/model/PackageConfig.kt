package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 小程序内部扩展字段
 * @param isLazyLoading Boolean 是否启用小程序内按需加载subpackage
 * @param entryPagePath String 小程序普通启动的入口页
 */
data class PackageConfig(
    @SerializedName("isLazyLoading")
    val isLazyLoading: Boolean?,
    @SerializedName("entryPagePath")
    val entryPagePath: String?
)
