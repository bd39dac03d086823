/*
 * Answers the getLocalIPAddress event with the device's Wi-Fi IPv4 address and netmask. The
 * address comes from WifiManager's connection info. Below Android S the netmask comes from DHCP
 * info; otherwise it comes from the prefix length of the active network's link address that
 * matches that IP. Any exception is logged and the defaults are sent, so the callback still gets a
 * success result.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class LocalIpModule(context: Context) : BaseApi(context) {

    companion object {
        // 注意：日志 Tag 的长度不能超过 23 个字符
        private const val TAG = "NetworkModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "getLocalIPAddress"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLocalIPAddress" -> {
                getLocalIPAddress(event, callback)
            }
            else -> Unit
        }
    }

    private fun getLocalIPAddress(event: String, callback: ICallback) {
        val startTime = System.currentTimeMillis()
        // These defaults are what the caller sees when the lookup fails or finds no match.
        var localip = "0.0.0.0"
        var netmask = "255.255.255.255"
        try {
            val context = context.applicationContext;
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ip = wifiInfo.ipAddress
            // The first octet is in the lowest byte, so the bytes are printed low to high. For
            // example, 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF undoes any sign extension
            // from shr.
            localip = String.format(
                "%d.%d.%d.%d",
                ip and 0xFF,
                ip shr 8 and 0xFF,
                ip shr 16 and 0xFF,
                ip shr 24 and 0xFF
            )
            netmask = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val dhcpInfo = wifiManager.dhcpInfo
                val mask = dhcpInfo.netmask
                String.format(
                    "%d.%d.%d.%d",
                    mask and 0xFF,
                    mask shr 8 and 0xFF,
                    mask shr 16 and 0xFF,
                    mask shr 24 and 0xFF
                )
            } else {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetwork
                val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                // The netmask is taken from the link address whose text equals localip, so IPv6
                // entries never match. With no match the mask stays 255.255.255.255. With null
                // link properties it falls back to the current netmask default.
                linkProperties?.linkAddresses?.let {
                    var mask = "255.255.255.255"
                    for (linkAddress in it) {
                        val address = linkAddress.address
                        if (address.hostAddress == localip) {
                            mask = prefixToNetmask(linkAddress.prefixLength)
                        }
                    }
                    mask
                } ?: netmask
            }
        } catch (e: Exception) {
            FLog.e(TAG, "get local ip address failure", e)
            // The address may already have been formatted before the failure, so it is reset here.
            // The netmask only changes once its whole expression succeeds, so it keeps its
            // default.
            localip = "0.0.0.0"
        }
        val endTime = System.currentTimeMillis()
        val obj = apiOk(event).apply {
            put("localip", localip)
            put("netmask", netmask)
        }
        callback.onSuccess(obj)
    }

    private fun prefixToNetmask(prefixLength: Int): String {
        // This evaluates as -(1 shl (32 - prefixLength)), leaving the top prefixLength bits set.
        // For a prefix of 24 that is -256, which is 0xFFFFFF00.
        var mask = -0x1.shl(32 - prefixLength)
        val bytes = IntArray(4)
        for (i in 0..3) {
            bytes[i] = mask and 255
            mask = mask shr 8
        }
        // The loop stores the lowest byte first, so the octets are printed in reverse. For a
        // prefix of 24 the bytes are [0,255,255,255], which prints as 255.255.255.0.
        return "${bytes[3]}.${bytes[2]}.${bytes[1]}.${bytes[0]}"
    }


}
