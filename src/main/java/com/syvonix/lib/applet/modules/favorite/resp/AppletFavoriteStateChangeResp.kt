package com.syvonix.lib.applet.modules.favorite.resp

/**
 * Body of a favorite add or delete answer; the outcome is in the response's errcode, so it holds
 * nothing the SDK reads.
 */
class AppletFavoriteStateChangeResp
