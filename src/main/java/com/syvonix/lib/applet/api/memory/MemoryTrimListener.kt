/*
 * Gives ComponentCallbacks2 empty handlers for configuration changes and low memory, so subclasses
 * only need to implement onTrimMemory.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration

internal abstract class MemoryTrimListener : ComponentCallbacks2 {

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {}

}
