package com.syvonix.lib.applet.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The process-wide handler of the main thread.
 */
public final class MainThreadHandler {

    private static volatile Handler handler;

    private MainThreadHandler() {
    }

    public static Handler getHandler() {
        if (handler == null) {
            synchronized (MainThreadHandler.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            getHandler().post(task);
        }
    }
}
