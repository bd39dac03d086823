package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

/**
 * An API class registered with the API manager under every name apis() returns. The lifecycle
 * calls follow the applet's page host; activity results come back with the callback of the call
 * that started the activity.
 */
public interface IApi {

    String[] apis();

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
