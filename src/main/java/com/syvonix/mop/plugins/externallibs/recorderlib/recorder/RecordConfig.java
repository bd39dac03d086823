/*
 * Holds the settings that RecordHelper reads once, when its worker thread starts recording.
 * Changing a config after start therefore has no effect on the running recording. The channel
 * count used for buffer sizes, the WAV header and the ADTS header is derived from channelConfig
 * rather than stored.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/** How to record: source, sample rate, channels, output format and folder, longest duration (ms). */
public class RecordConfig {

    private int source = MediaRecorder.AudioSource.DEFAULT;
    /**
     * These defaults (16000 Hz, mono, WAV) apply only when a caller leaves them unset;
     * RecordManagerPlugin sets source, rate, channels, format, duration and folder itself.
     */
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private RecordFormat format = RecordFormat.WAV;
    /**
     * Null until set. RecordManagerPlugin joins it with the generated file name.
     */
    private String recordDir;
    /**
     * 0 by default. RecordHelper treats 0 or less as no limit.
     */
    private long maxDuration;

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getChannelCount() {
        // CHANNEL_IN_STEREO gives 2, and any other value, including unusual masks, gives 1.
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * The platform has no MP3 encoder, so MP3 is recorded as AAC (ADTS) and named so.
     */
    public enum RecordFormat {
        /**
         * MP3 and AAC share the .aac extension and the encoder path in RecordHelper, so the files
         * are identical in kind.
         */
        MP3(".aac"),
        WAV(".wav"),
        AAC(".aac"),
        PCM(".pcm");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }
}
