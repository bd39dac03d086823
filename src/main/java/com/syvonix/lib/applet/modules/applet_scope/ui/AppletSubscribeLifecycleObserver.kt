package com.syvonix.lib.applet.modules.applet_scope.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Closes the subscription dialog when its activity is destroyed. */
internal class AppletSubscribeLifecycleObserver(private val dialog: AppletSubscribeMessageDialog) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY && dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
