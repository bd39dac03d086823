package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * The cellular network, for requests that must go over it.
 */
object NetworkUtil {

    private fun connectivity(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Whether the active network is cellular. */
    fun isCellularNetwork(context: Context): Boolean {
        val manager = connectivity(context)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    fun isMobileDataEnabled(context: Context): Boolean {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return try {
            telephony?.isDataEnabled ?: false
        } catch (e: SecurityException) {
            Settings.Global.getInt(context.contentResolver, "mobile_data", 0) == 1
        }
    }

    /**
     * Asks the system for the cellular network; the callback gets it once it is available, or
     * null when none comes within 10 s.
     */
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val manager = connectivity(context)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                manager.unregisterNetworkCallback(this)
                callback(network)
            }

            override fun onUnavailable() {
                callback(null)
            }
        }, 10_000)
    }
}
