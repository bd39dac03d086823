package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

/**
 * A native view shown over a page for a "nativeView" component. Host classes are built with a
 * Host constructor or without arguments.
 */
public interface INativeView {

    View onCreateView(Context context, ShowNativeViewParams params, EventChannel eventChannel);

    void onUpdateView(Context context, ShowNativeViewParams params, View view);

    void onDestroyView(Context context, String nativeViewId, View view);

    void onInvokeNativeViewTask(Context context, InvokeNativeViewTaskParams params, View view, ICallback callback);

    interface ICallback {
        void onSuccess(Map<String, Object> data);

        void onFail(Map<String, Object> data);
    }

    /** Sends an event of the view to the page. */
    interface EventChannel {
        void send(String eventName, Map<String, Object> detail);
    }
}
