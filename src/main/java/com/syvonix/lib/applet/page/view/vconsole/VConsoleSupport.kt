package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import com.syvonix.lib.applet.main.host.Host

object VConsoleSupport {
    /**
     * A component host has no pages to attach the console to, so its console stands alone and
     * takes the service's console messages itself.
     */
    fun isStandalone(context: Context, host: Host): Boolean =
        host.isComponent && VConsoleManager.isVConsoleEnabled(context, host)
}
