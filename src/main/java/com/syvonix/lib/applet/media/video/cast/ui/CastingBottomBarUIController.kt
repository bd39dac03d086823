package com.syvonix.lib.applet.media.video.cast.ui

/** The casting status bar over a video: what it shows at each step of a cast. */
interface CastingBottomBarUIController {
    fun castConnectingUIShow()
    fun setCastingStatusViewHide(isShow: Boolean, isBottom: Boolean)
    fun castFailedUIShow()
    fun castingUIShow()
    fun onCastPlay()
    fun onCastPause()
    fun onCastStop()
}

/** Told when the cast device popup opens and closes. */
interface CastingUIActionListener {
    fun onPopupShow()
    fun onPopupHide()
}

/** The video offered for casting; position is the playback position in milliseconds. */
data class VideoData(val src: String?, val name: String?, val position: Long?)
