// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core loader. No X5 core comes with it: its version is 0
// and initialisation reports the system core until a core file is installed with installLocalTbsCore; that version is then
// kept in the app's preferences and the X5 WebView (running on the platform WebView) counts as loaded.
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
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(VERSION, 0);
    }

    public static boolean canLoadX5(Context context) {
        return getTbsVersion(context) > 0;
    }

    public static void reset(Context context) {
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    public static void setTbsListener(TbsListener listener) {
    }

    public static void installLocalTbsCore(Context context, int version, String path) {
        if (path != null && new java.io.File(path).isFile()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(VERSION, version).commit();
        }
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(canLoadX5(context));
        }
    }

    private static final String PREFS = "tbs_core";
    private static final String VERSION = "version";
}
