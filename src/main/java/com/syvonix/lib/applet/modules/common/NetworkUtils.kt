/*
 * Reduces the active network, as ConnectivityManager reports it, to a short label. getNetworkType
 * holds that logic, and isWifi, getCurrentStatus and getWeakNetworkInfo are all built on its
 * labels. getIpAddress works apart from it and walks the network interfaces instead. The
 * deprecated NetworkInfo API is used throughout, hence the suppression.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.net.Inet4Address
import java.net.NetworkInterface

@Suppress("DEPRECATION")
object NetworkUtils {
    private fun activeNetworkInfo(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    fun isConnected(context: Context): Boolean = activeNetworkInfo(context)?.isConnected == true

    fun isWifi(context: Context): Boolean = getNetworkType(context) == "wifi"

    /**
     * "wifi", "2g" to "5g" or "unknown"; null without a connection.
     */
    fun getNetworkType(context: Context): String? {
        // A network that exists but is not connected is treated like no network and gives null.
        val info = activeNetworkInfo(context)?.takeIf { it.isConnected } ?: return null
        // Ethernet also reports "wifi", so isWifi is true on a wired link.
        if (info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET) {
            return "wifi"
        }
        // Any other transport besides wifi, ethernet and mobile gives "unknown" rather than a
        // generation.
        if (info.type != ConnectivityManager.TYPE_MOBILE) {
            return "unknown"
        }
        // Mobile subtypes are grouped by generation, and a subtype that is not listed,
        // NETWORK_TYPE_UNKNOWN included, falls to "unknown".
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            else -> "unknown"
        }
    }

    /**
     * The current network type, "none" without a connection.
     */
    fun getCurrentStatus(context: Context): String = getNetworkType(context) ?: "none"

    /**
     * The network counts as weak on 2g.
     */
    fun getWeakNetworkInfo(networkType: String): JSONObject {
        // For example, "2g" gives {"weakNet":true,"networkType":"2g"}, while "none" or "unknown"
        // give weakNet false.
        return JSONObject().put("weakNet", networkType == "2g").put("networkType", networkType)
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    fun getIpAddress(): String? {
        // A failure while listing the interfaces gives null, as does finding no matching address.
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { it.inetAddresses.toList() }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
}
