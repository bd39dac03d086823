/*
 * Lets the host supply the live-player component. An implementation creates its view in
 * onCreateLivePlayer, with a Callback through which the player reports picture-in-picture,
 * network, state, full-screen, volume and object-fit changes. New params arrive through
 * onUpdateLivePlayer, and onDestroyLivePlayer removes the view by nativeViewId. Page tasks run
 * through the EventHandler made for each view.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.LivePlayerParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

/**
 * The "live-player" component, supplied by the host (built with a Host constructor or without
 * arguments). state is the player's last state code.
 */
public interface ILivePlayer {

    LivePlayerParams getLivePlayerParams();

    ShowNativeViewParams getShowNativeViewParams();

    int getState();

    /**
     * Flags stored and read by string key.
     */
    void setBooleanValue(String key, boolean value);

    boolean getBooleanValue(String key);

    void onPageResume(boolean fromBelow);

    void onPagePause(boolean toBelow);

    /**
     * Callback is the player's channel for its events; all but the picture-in-picture pair carry
     * their details as maps.
     */
    View onCreateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams showParams, Callback callback);

    void onUpdateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams showParams, View view);

    void onDestroyLivePlayer(Context context, String nativeViewId, View view);

    /**
     * Each task method of the returned handler takes the page's data as a map and answers through
     * the ICallback it is given.
     */
    EventHandler onCreateEventHandler(Context context, String nativeViewId, View view);

    interface Callback {
        void onEnterPictureInPicture();

        void onLeavePictureInPicture();

        void onNetStatus(Map<String, Object> params);

        void onStateChange(Map<String, Object> params);

        void onFullScreenChange(Map<String, Object> params);

        void onAudioVolumeNotify(Map<String, Object> params);

        void onObjectFit(Map<String, Object> params);
    }

    /** The page's player tasks. */
    interface EventHandler {
        void livePlayerPlay(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerPause(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerStop(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerMute(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerRequestFullScreen(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerExitFullScreen(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerSnapshot(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerResume(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerExitPictureInPicture(Map<String, Object> data, INativeView.ICallback callback);
    }
}
