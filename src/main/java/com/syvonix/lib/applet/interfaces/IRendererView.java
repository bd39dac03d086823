package com.syvonix.lib.applet.interfaces;

import android.view.Surface;

/**
 * A player or pusher view that draws into the surface of a same-layer web component.
 */
public interface IRendererView {

    void setSurface(Surface surface);

    void destroySurface(Surface surface);
}
