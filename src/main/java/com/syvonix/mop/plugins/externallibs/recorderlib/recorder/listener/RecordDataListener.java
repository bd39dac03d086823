/*
 * Receives a copy of each raw PCM chunk as it is read.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface RecordDataListener {
    void onData(byte[] data);
}
