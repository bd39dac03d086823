/*
 * Abstract base for the loading states; adds nothing to AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.pagestate

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class LoadState(host: Host) : AbsFinAppletState(host)
