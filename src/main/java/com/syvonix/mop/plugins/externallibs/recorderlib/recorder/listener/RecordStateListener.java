/*
 * Receives recorder state changes and error messages, both posted to the main thread.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

public interface RecordStateListener {
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}
