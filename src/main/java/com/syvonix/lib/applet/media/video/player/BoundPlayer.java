package com.syvonix.lib.applet.media.video.player;

import android.view.Surface;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.media.video.IPlayer;
import com.syvonix.lib.applet.media.video.VideoPlayer;

/**
 * A service player bound to a page and to the view that shows it. The view can change (page,
 * picture-in-picture window, fullscreen window) while the player keeps playing.
 */
public class BoundPlayer {

    private final Host host;
    private final IPlayer player;
    private int pageId;
    private String playerId;
    private VideoPlayer videoPlayer;
    private boolean pageBound = true;
    private boolean pipAllowed;
    private boolean pipActive;
    private boolean fullscreen;

    public BoundPlayer(Host host, IPlayer player) {
        this.host = host;
        this.player = player;
        this.pageId = player.getPageId();
        this.playerId = player.getPlayerId();
    }

    public Host getHost() {
        return host;
    }

    public IPlayer getPlayer() {
        return player;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getVideoPlayerId() {
        return playerId;
    }

    public String getNativeViewId() {
        return playerId;
    }

    /** No sync group is set, so a player is reused only for a request without one. */
    public String getSync() {
        return null;
    }

    /** A player kept alive in picture-in-picture can move to the next page. */
    public boolean isReusable() {
        return pipActive;
    }

    public int currentPageId() {
        return pageId;
    }

    public void updatePageId(int pageId) {
        this.pageId = pageId;
    }

    public void updatePlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setPageBound(boolean pageBound) {
        this.pageBound = pageBound;
    }

    public void unbindPage() {
        pageBound = false;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /** Moves the picture to the given view: the old view lets go, the new one gives its surface. */
    public void setVideoPlayer(VideoPlayer videoPlayer) {
        if (this.videoPlayer == videoPlayer) {
            return;
        }
        if (this.videoPlayer != null) {
            this.videoPlayer.unbind(this);
        }
        this.videoPlayer = videoPlayer;
        if (videoPlayer != null) {
            videoPlayer.bind(this);
        }
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        if (player.isPaused()) {
            player.start();
        }
    }

    public void setPipAllowed(boolean pipAllowed) {
        this.pipAllowed = pipAllowed;
    }

    public boolean isPipAllowed() {
        return pipAllowed;
    }

    public void setPipActive(boolean pipActive) {
        this.pipActive = pipActive;
    }

    public boolean isPipActive() {
        return pipActive;
    }

    public boolean isInFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (videoPlayer != null) {
            videoPlayer.setFullscreen(fullscreen);
        }
    }

    public void release() {
        setVideoPlayer(null);
        player.release();
    }
}
