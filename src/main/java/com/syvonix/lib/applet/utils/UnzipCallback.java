package com.syvonix.lib.applet.utils;

/**
 * Result of an unzip. The message is left without a nullness annotation, so Kotlin callers may
 * take it as String or String?.
 */
public interface UnzipCallback {

    void onSuccess();

    void onFailure(String errorMsg);
}
