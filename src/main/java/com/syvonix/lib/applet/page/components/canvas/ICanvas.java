package com.syvonix.lib.applet.page.components.canvas;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * A canvas that the applet draws on: an on-page view or an off-screen bitmap.
 */
public interface ICanvas {

    String getCanvasId();

    ICanvasContext getCanvasContext();

    /**
     * Returns the context for the given type ("2d"/"webgl") and attributes.
     */
    ICanvasContext getContext(String type, JSONObject attributes);

    Context getContext();

    float getWidthDp();

    float getHeightDp();

    /**
     * A snapshot of what the canvas shows.
     */
    Bitmap getBitmap();

    /**
     * Asks the canvas to draw its context's steps again.
     */
    void renderer();

    default float getPixelRatioX() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    default float getPixelRatioY() {
        return getContext().getResources().getDisplayMetrics().density;
    }
}
