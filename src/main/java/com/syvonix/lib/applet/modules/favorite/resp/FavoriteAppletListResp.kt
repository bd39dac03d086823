/*
 * Response with a server address, a total count and a list of saved applet entries.
 */
package com.syvonix.lib.applet.modules.favorite.resp

import com.google.gson.annotations.SerializedName

data class FavoriteAppletListResp(
        val apiServer: String,
        val total: Int,
        val list: List<Data>) {
    /**
     * Each entry's createTime JSON key maps to the create_time property through SerializedName.
     */
    inner class Data(
            val currentUserId: String,
            val appId: String,
            val name: String,
            val logo: String,
            @SerializedName("createTime") val create_time: Long
    )
}
