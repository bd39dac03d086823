package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter

/** Closes the subscription dialog when its activity is destroyed. */
internal class AppletSubscribeLifecycleObserver(private val dialog: AppletSubscribeMessageDialog) : LifecycleObserverAdapter() {
    override fun onDestroy() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
