// Stands in for the qiyukf (七鱼) customer-service SDK's com.qiyukf.unicorn.api.Unicorn (not served). A plain stand-in for the
// service: init keeps the app key, user info and logout are answered as done at once, and no service screen opens.
package com.qiyukf.unicorn.api;

import android.content.Context;

import com.qiyukf.nimlib.sdk.RequestCallback;

public final class Unicorn {
    private static String appKey;

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        Unicorn.appKey = appKey;
        return true;
    }

    public static boolean isServiceAvailable() {
        return appKey != null;
    }

    public static boolean setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        callback.onSuccess(null);
        return true;
    }

    public static void logout(RequestCallback<Void> callback) {
        callback.onSuccess(null);
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
    }
}
