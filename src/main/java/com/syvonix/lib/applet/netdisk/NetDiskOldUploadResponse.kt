/*
 * Body of the uploadFileOld reply; compatUploadFile reads only resourceID.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskOldUploadResponse(
    val netdiskID: String,
    val resourceID: String
)
