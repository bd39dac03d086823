package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager

/** One page's video views, by player id. */
class VideoPlayerContainer(context: Context, val pageCoreId: Int) : FrameLayout(context) {

    private val players = HashMap<String, VideoPlayer>()

    fun getPlayer(playerId: String): VideoPlayer = players.getOrPut(playerId) {
        VideoPlayer(context).also {
            it.playerId = playerId
            it.pageId = pageCoreId
            addView(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PlayerWindowManager.registerVideoPlayerContainer(this)
    }

    override fun onDetachedFromWindow() {
        PlayerWindowManager.unregisterVideoPlayerContainer(this)
        super.onDetachedFromWindow()
    }
}
