/*
 * Holds the id returned by an upload call, in a single field.
 */
package com.syvonix.lib.applet.netdisk

data class UploadResponse(
        val id: String
)
