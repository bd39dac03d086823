package com.syvonix.lib.applet.netdisk

/**
 * 网盘上传接口返回的数据结构
 *
 * @param originId 原始文件 id
 * @param path 云盘文件路径
 */
data class NetDiskUploadResponse(
    val originId: String,
    val path: String
)
