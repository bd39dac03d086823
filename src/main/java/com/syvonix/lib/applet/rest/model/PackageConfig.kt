package com.syvonix.lib.applet.rest.model

import D2.b_2

/**
 * 小程序内部扩展字段
 * @param isLazyLoading Boolean 是否启用小程序内按需加载subpackage
 * @param entryPagePath String 小程序普通启动的入口页
 */
data class PackageConfig(
    @b_2("isLazyLoading")
    val isLazyLoading: Boolean?,
    @b_2("entryPagePath")
    val entryPagePath: String?
)
