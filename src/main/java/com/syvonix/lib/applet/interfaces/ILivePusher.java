/*
 * Lets the host supply the live-pusher component. An implementation creates its view in
 * onCreateLivePusher, with a Callback through which the pusher reports state, volume,
 * background-music, error and network events. New params arrive through onUpdateLivePusher, and
 * onDestroyLivePusher removes the view by nativeViewId. Page tasks such as start, preview, camera,
 * torch, snapshot and background music run through the EventHandler made for each view.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.LivePusherParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

/**
 * The "live-pusher" component, supplied by the host (built with a Host constructor or without
 * arguments). state is the pusher's last state code.
 */
public interface ILivePusher {

    LivePusherParams getLivePusherParams();

    ShowNativeViewParams getShowNativeViewParams();

    int getState();

    /**
     * Flags stored and read by string key.
     */
    void setBooleanValue(String key, boolean value);

    boolean getBooleanValue(String key);

    void onPageResume(boolean visible);

    void onPagePause(boolean hidden);

    /**
     * In the Callback, background-music start and completion carry no details; every other event
     * passes a map.
     */
    View onCreateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams showParams, Callback callback);

    void onUpdateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams showParams, View view);

    void onDestroyLivePusher(Context context, String nativeViewId, View view);

    /**
     * Each task method of the returned handler takes the page's data as a map and answers through
     * the ICallback it is given, with success or failure data as maps.
     */
    EventHandler onCreateEventHandler(Context context, String nativeViewId, View view);

    interface Callback {
        void onStateChange(Map<String, Object> params);

        void onAudioVolumeNotify(Map<String, Object> params);

        void onBgmStart();

        void onBgmProgress(Map<String, Object> params);

        void onBgmComplete();

        void onError(Map<String, Object> params);

        void onNetStatus(Map<String, Object> params);
    }

    /** The page's pusher tasks. */
    interface EventHandler {
        void livePusherStart(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStop(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherPause(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherResume(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStartPreview(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStopPreview(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherSwitchCamera(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherToggleTorch(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherSnapshot(Map<String, Object> data, INativeView.ICallback callback);

        /**
         * The background-music tasks and the volume setters share the same map-and-callback form
         * as the stream tasks.
         */
        void livePusherPlayBGM(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherPauseBGM(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherResumeBGM(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStopBGM(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherSetBGMVolume(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherSetMICVolume(Map<String, Object> data, INativeView.ICallback callback);
    }
}
