/*
 * A process-wide recorder driven by a volatile state field. start moves from IDLE or FINISH to
 * RECORDING and launches a worker thread running record. pause, resume and stop only change the
 * state, and the worker loop checks it on every pass. The loop reads PCM, reports the level and a
 * copy of the data, and writes either raw bytes or ADTS-framed AAC. After the loop it releases the
 * device and codec, patches the WAV header if needed, and posts the result, setting FINISH and
 * then IDLE. Listeners are plain fields, and each setter replaces the previous one.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The shared recorder: reads 16-bit PCM from {@link AudioRecord} on a thread of its own and writes
 * it as PCM, WAV, or AAC in ADTS frames through {@link MediaCodec}. Listeners are called on the
 * main thread.
 */
public class RecordHelper {

    public enum RecordState {
        /**
         * STOP lasts from stop() until the worker posts FINISH and then IDLE. start is accepted
         * only in IDLE or FINISH.
         */
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    /**
     * There is one instance per process, so every caller shares its state and listeners.
     */
    private static final RecordHelper INSTANCE = new RecordHelper();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread polls a value that the main thread changes.
     */
    private volatile RecordState state = RecordState.IDLE;
    private RecordStateListener recordStateListener;
    private RecordResultListener recordResultListener;
    private RecordSoundSizeListener recordSoundSizeListener;
    private RecordDataListener recordDataListener;

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        recordStateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        recordResultListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        recordSoundSizeListener = listener;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        recordDataListener = listener;
    }

    public void start(String path, RecordConfig config) {
        // A start made while recording, paused or still stopping is ignored, and no callback is
        // made.
        if (state != RecordState.IDLE && state != RecordState.FINISH) {
            return;
        }
        if (path == null) {
            // notifyError also resets the state to IDLE, on the main thread.
            notifyError("record path is null");
            return;
        }
        // The state is set before the thread starts, so the loop condition holds on its first
        // check.
        setState(RecordState.RECORDING);
        new Thread(() -> record(new File(path), config), "RecordHelper").start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    public void stop() {
        // Does not wait. The worker leaves the loop after its current read, then finishes and
        // posts the result.
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
        }
    }

    @SuppressLint("MissingPermission")
    private void record(File file, RecordConfig config) {
        int sampleRate = config.getSampleRate();
        int channels = config.getChannelCount();
        // getMinBufferSize returns a negative error code for unsupported parameters. Math.max then
        // falls back to 2048 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, config.getChannelConfig(),
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        AudioRecord audioRecord = null;
        MediaCodec codec = null;
        long pcmBytes = 0;
        boolean aac = config.getFormat() == RecordConfig.RecordFormat.AAC
                || config.getFormat() == RecordConfig.RecordFormat.MP3;
        boolean wav = config.getFormat() == RecordConfig.RecordFormat.WAV;
        // try-with-resources closes the stream before writeWavHeader reopens the file to patch its
        // start.
        try (OutputStream out = new FileOutputStream(file)) {
            audioRecord = new AudioRecord(config.getSource(), sampleRate, config.getChannelConfig(),
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // Sends control to the catch below, which releases resources and reports onError
                // with this message.
                throw new IOException("AudioRecord init failed");
            }
            if (aac) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // The encoder runs at a fixed 48000 bit/s, and its input size matches the read
                // buffer, so one read fits one input buffer.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } else if (wav) {
                // Placeholder for the 44-byte header, which is overwritten once the PCM size is
                // known.
                out.write(new byte[44]);
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            // For example, 60000 ms at 8000 Hz mono gives 60000*8000*1*2/1000 = 960000 bytes.
            long maxBytes = config.getMaxDuration() > 0
                    ? config.getMaxDuration() * sampleRate * channels * 2 / 1000 : Long.MAX_VALUE;
            while (state == RecordState.RECORDING || state == RecordState.PAUSE) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // While paused, reads keep draining the device but the samples are discarded. The
                // paused span is therefore missing from both the file and the duration. A read of
                // 0 or an error code is also skipped.
                if (read <= 0 || state == RecordState.PAUSE) {
                    continue;
                }
                pcmBytes += read;
                notifySoundSize(buffer, read);
                // onData runs on this worker thread. The copy is needed because buffer is reused
                // by the next read.
                if (recordDataListener != null) {
                    byte[] copy = new byte[read];
                    System.arraycopy(buffer, 0, copy, 0, read);
                    recordDataListener.onData(copy);
                }
                if (codec != null) {
                    encode(codec, out, buffer, read, false, sampleRate, channels);
                } else {
                    out.write(buffer, 0, read);
                }
                // The limit is checked after the write, so the file can run past maxBytes by up to
                // one buffer.
                if (pcmBytes >= maxBytes) {
                    break;
                }
            }
            if (codec != null) {
                // An empty input flagged end-of-stream lets the encoder emit its remaining frames.
                encode(codec, out, buffer, 0, true, sampleRate, channels);
            }
        } catch (Exception e) {
            // On failure no result is posted, and notifyError returns the state to IDLE.
            release(audioRecord, codec);
            notifyError(e.getMessage());
            return;
        }
        // The device and codec are released before the header patch, so a header failure still
        // frees them.
        release(audioRecord, codec);
        try {
            if (wav) {
                writeWavHeader(file, pcmBytes, sampleRate, channels);
            }
        } catch (IOException e) {
            notifyError(e.getMessage());
            return;
        }
        // Duration in ms. For example, 960000 bytes at 8000 Hz mono gives 960000*1000/16000 =
        // 60000.
        long duration = pcmBytes * 1000 / ((long) sampleRate * channels * 2);
        // Posted after the earlier state posts, so listeners see FINISH, then onResult, then IDLE.
        mainHandler.post(() -> {
            setState(RecordState.FINISH);
            if (recordResultListener != null) {
                recordResultListener.onResult(file, duration);
            }
            setState(RecordState.IDLE);
        });
    }

    /**
     * Queues at most one input chunk per call, waiting up to 10000 microseconds for an input
     * buffer. It then drains whatever output is ready.
     */
    private void encode(MediaCodec codec, OutputStream out, byte[] pcm, int length, boolean end,
                        int sampleRate, int channels) throws IOException {
        int inIndex = codec.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inIndex);
            input.clear();
            input.put(pcm, 0, length);
            // The presentation time is the monotonic clock in microseconds.
            codec.queueInputBuffer(inIndex, 0, length, System.nanoTime() / 1000,
                    end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            // During recording the output is polled without waiting. At the end, each poll waits
            // up to 10000 microseconds.
            int outIndex = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (outIndex < 0) {
                // At the end the encoder is drained until it marks the end of stream.
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++waits > 50)) {
                    return;
                }
                // Other negative codes, such as an output format change, simply poll again.
                continue;
            }
            // Codec config buffers are not written, because each ADTS header carries the stream
            // parameters itself.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(outIndex);
                // 7 header bytes come before the payload, and the length passed on includes them.
                byte[] frame = new byte[info.size + 7];
                writeAdtsHeader(frame, frame.length, sampleRate, channels);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                out.write(frame);
            }
            codec.releaseOutputBuffer(outIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * Fills the 7-byte ADTS header from the profile, the sample rate's index in the table below,
     * the channel count and the frame length. For a 107-byte frame, byte 4 is (107 & 0x7FF) >> 3 =
     * 13 and byte 5 is ((107 & 7) << 5) + 0x1F = 127.
     */
    private static void writeAdtsHeader(byte[] packet, int length, int sampleRate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        // A rate missing from the table keeps index 4, which is 44100 in this table. For example,
        // 8000 gives index 11.
        int freqIndex = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                freqIndex = i;
            }
        }
        int profile = 2; // AAC LC
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channels >> 2));
        // The frame length is split over bytes 3 to 5, with the top 2 bits of its 13 bits in byte
        // 3.
        packet[3] = (byte) (((channels & 3) << 6) + (length >> 11));
        packet[4] = (byte) ((length & 0x7FF) >> 3);
        packet[5] = (byte) (((length & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Builds the 44-byte little-endian RIFF header. At 8000 Hz mono it writes a byte rate of
     * 16000, a block align of 2 and 16 bits per sample; the RIFF size is pcmBytes + 36 and the
     * data size is pcmBytes.
     */
    private static void writeWavHeader(File file, long pcmBytes, int sampleRate, int channels) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (pcmBytes + 36)).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put("data".getBytes()).putInt((int) pcmBytes);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Overwrites the placeholder bytes in place and leaves the PCM data after them
            // untouched.
            raf.seek(0);
            raf.write(header.array());
        }
    }

    private void release(AudioRecord audioRecord, MediaCodec codec) {
        if (audioRecord != null) {
            try {
                // stop throws IllegalStateException if recording never started. It is ignored so
                // that release still runs.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }
    }

    /**
     * Computes the RMS of the little-endian 16-bit samples in decibels. A constant amplitude of
     * 1000 gives 20*log10(1000) = 60, and an RMS of 1 or less gives 0. It runs on the worker
     * thread and posts to the main thread.
     */
    private void notifySoundSize(byte[] buffer, int length) {
        RecordSoundSizeListener listener = recordSoundSizeListener;
        if (listener == null) {
            return;
        }
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            sum += (long) sample * sample;
        }
        // Math.max keeps a zero or one-byte chunk from dividing by zero.
        double rms = Math.sqrt(sum / Math.max(1.0, length / 2.0));
        int db = rms > 1 ? (int) (20 * Math.log10(rms)) : 0;
        mainHandler.post(() -> listener.onSoundSize(db));
    }

    private void notifyError(String error) {
        // The state becomes IDLE only when this post runs, so a start made just before that is
        // still ignored.
        mainHandler.post(() -> {
            state = RecordState.IDLE;
            if (recordStateListener != null) {
                recordStateListener.onError(error);
            }
        });
    }

    private void setState(RecordState newState) {
        state = newState;
        if (recordStateListener != null) {
            // The listener is captured now, so a listener set later does not receive this change.
            RecordStateListener listener = recordStateListener;
            mainHandler.post(() -> listener.onStateChange(newState));
        }
    }
}
