package com.syvonix.lib.applet.interfaces;

/**
 * Result callback of the SDK's asynchronous calls. Written in Java so that implementations may
 * take the result and messages as nullable or non-null.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    default void onProgress(int status, String info) {
    }
}
