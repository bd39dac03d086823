/*
 * Contract for adding and removing AppletCallback listeners and reporting how many are registered.
 */
package com.syvonix.lib.applet.utils.keyboard;

import com.syvonix.lib.applet.pageview.AppletCallback;

public interface ListenerRegistry {

    void addListener(AppletCallback listener);

    void removeListener(AppletCallback listener);

    int size();

}
