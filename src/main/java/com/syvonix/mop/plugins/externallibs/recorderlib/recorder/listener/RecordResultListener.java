/*
 * Receives the finished recording file and its duration in milliseconds.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File file, long duration);
}
