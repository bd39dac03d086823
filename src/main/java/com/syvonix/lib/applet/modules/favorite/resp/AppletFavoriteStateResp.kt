package com.syvonix.lib.applet.modules.favorite.resp

/**
 * Response body holding a single favorite flag.
 */
internal data class AppletFavoriteStateResp(
        val isFavorite: Boolean
)
