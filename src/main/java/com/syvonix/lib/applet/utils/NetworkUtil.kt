package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyManager

/**
 * The cellular network for requests with forceCellularNetwork.
 */
object NetworkUtil {

    private const val REQUEST_TIMEOUT_MS = 5000

    private fun connectivity(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Whether the active network goes over cellular. */
    fun isCellularNetwork(context: Context): Boolean {
        val cm = connectivity(context)
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }

    fun isMobileDataEnabled(context: Context): Boolean {
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.isDataEnabled == true
        } catch (e: SecurityException) {
            false
        }
    }

    /** Asks for a cellular network with internet; the callback gets it once, or null if none is granted in time. */
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val cm = connectivity(context)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        cm.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cm.unregisterNetworkCallback(this)
                callback(network)
            }

            override fun onUnavailable() {
                callback(null)
            }
        }, REQUEST_TIMEOUT_MS)
    }
}
