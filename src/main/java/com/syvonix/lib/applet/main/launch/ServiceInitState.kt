/*
 * Launch state whose init block runs onCreate as soon as it is constructed.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal class ServiceInitState(host: Host) : AbsFinAppletState(host) {

    init {
        onCreate()
    }

}
