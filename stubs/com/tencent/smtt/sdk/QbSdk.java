// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core loader. No X5 core is here: its version is 0, it can't be
// loaded or installed, and initialisation reports the system core.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void disableSensitiveApi() {
    }

    public static int getTbsVersion(Context context) {
        return 0;
    }

    public static boolean canLoadX5(Context context) {
        return false;
    }

    public static void reset(Context context) {
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    public static void setTbsListener(TbsListener listener) {
    }

    public static void installLocalTbsCore(Context context, int version, String path) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
