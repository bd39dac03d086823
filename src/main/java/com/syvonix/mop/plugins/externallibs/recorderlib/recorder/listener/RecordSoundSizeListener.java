/*
 * Receives the level of each recorded PCM chunk, in decibels.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize);
}
