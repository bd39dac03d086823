package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

/**
 * Posted to the UI thread by AbsJSEngine.injectPackageJss once the start page's packages are
 * fetched; it marks that point in the log for the fetch callback that posted it.
 */
internal class PackagesReadyTask(private val callback: FinSimpleCallback<List<Package>>) : Runnable {

    override fun run() {
        FLog.d("AbsJSEngine", "injectPackageJss packages ready: $callback")
    }
}
