package com.syvonix.lib.applet.debugger

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.syvonix.lib.applet.debugger.server.DebugServer

/**
 * Tells the listener whenever the device's network becomes available, including at once when it
 * already is, so debugging connections are made (again) after the network is restored.
 */
object NetworkRestoreMonitor {

    @JvmStatic
    fun start(context: Context, listener: DebugServer.OnReadyListener) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                listener.onReady()
            }
        })
    }
}
