/*
 * Declares what a video player exposes: loading a source, preparing it synchronously or
 * asynchronously, playing, pausing, seeking and releasing. Callers can also read its position,
 * size and state, switch background playback on and off, and register listeners and callbacks for
 * its events. PlayerBase lets an implementation extend Binder and hand itself out as its own
 * binder.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.view.Surface;

/**
 * A player held by the player service. The service runs in the caller's process, so the interface
 * travels as a local binder.
 */
public interface IPlayer extends IInterface {

    int getCurrentPosition();

    int getDuration();

    int getPageId();

    float getPlaybackSpeed();

    String getPlayerId();

    int getState();

    String getTag();

    int getVideoHeight();

    int getVideoWidth();

    boolean isInBackgroundPlayback();

    boolean isLooping();

    boolean isMuted();

    boolean isPaused();

    boolean isPlaying();

    void onVideoViewPause();

    void onVideoViewResume();

    void pause();

    void prepare();

    void prepareAsync();

    void prepareAsyncWithCallback(PreparedCallback callback);

    void release();

    void reset();

    void seekTo(int msec);

    void setDataSource(String source);

    void setLooping(boolean looping);

    void setMuted(boolean mute);

    void setOnBackgroundPlaybackListener(BackgroundPlaybackListener listener);

    void setOnBufferingUpdateListener(BufferingUpdateListener listener);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setOnInfoListener(InfoListener listener);

    void setOnPositionChangeCallback(PositionChangeCallback callback);

    void setOnPreparedListener(PreparedListener listener);

    void setOnSeekCompleteListener(SeekCompleteListener listener);

    void setOnStateChangeCallback(StateChangeCallback callback);

    void setPlaybackInfo(String title, String coverUrl, int duration);

    void setPlaybackSpeed(float speed);

    void setSurface(Surface surface);

    void setVolume(float leftVolume, float rightVolume);

    void setup(PlayerEnv playerEnv);

    void start();

    void startBackgroundPlayback();

    void stop();

    void stopBackgroundPlayback(Surface surface);

    /**
     * Subclasses get asBinder for free: the player object is itself the Binder handed out, so
     * implementations only supply the IPlayer methods.
     */
    abstract class PlayerBase extends Binder implements IPlayer {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
