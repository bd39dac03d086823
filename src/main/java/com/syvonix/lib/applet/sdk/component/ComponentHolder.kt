/*
 * Wraps a component's view so it can be torn down or passed activity results, finding its
 * ComponentHost through the hostContainer view on each call.
 */
package com.syvonix.lib.applet.sdk.component

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed

class ComponentHolder(val view: View, val appRunId: String?) {

    private fun findHost(): ComponentHost? {
        val hostContainer: Host.HostContainer? = view.findViewById(AppResources.id.hostContainer)
        return hostContainer?.host as? ComponentHost?
    }

    fun destroy() {
        findHost()?.let {
            // If the host's activity is finishing or destroyed, destroy returns here and leaves
            // the view attached to its parent.
            if (it.activity.isFinishingOrDestroyed()) {
                return
            }
            it.onComponentDestroy()
            it.removeHostView()
        }
        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findHost()?.onActivityResult(requestCode, resultCode, data)
    }
}
