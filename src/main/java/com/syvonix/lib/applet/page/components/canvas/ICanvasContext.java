package com.syvonix.lib.applet.page.components.canvas;

import com.eclipsesource.v8.V8;
import com.syvonix.lib.applet.graphics.common.WeakReferenceHolder;

/**
 * The rendering context of an {@link ICanvas}.
 */
public interface ICanvasContext {

    enum Type {
        TWO_D,
        WEBGL
    }

    ICanvas getICanvas();

    Type getCanvasType();

    WeakReferenceHolder getContextAttributes();

    boolean isContextLost();

    /**
     * Gives the context the JS runtime that its results (such as measureText) are built in.
     */
    void initV8Runtime(V8 v8);
}
