/*
 * Records timing and byte counts for an OkHttp call as its EventListener callbacks fire, and
 * getTimingInfo turns them into a map of metrics. Each callback writes a wall-clock reading or a
 * count into a field. Because the fields are shared, an instance holds the figures from the most
 * recent call it saw. socketReused starts true and turns false only when connectStart fires, since
 * OkHttp skips that event when it reuses a pooled connection. Read the metrics after
 * responseBodyEnd, because both throughput figures divide by spans that end there.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import com.syvonix.lib.applet.modules.common.NetworkUtils
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class NetworkMetricsListener : EventListener() {

    private var fetchStartTime: Long = 0

    private var domainLookUpStartTime: Long = 0

    private var domainLookUpEndTime: Long = 0

    private var connectStartTime: Long = 0

    private var connectEndTime: Long = 0

    private var secureConnectStartTime: Long = 0L

    private var secureConnectEndTime: Long = 0L

    private var requestStartTime: Long = 0

    private var requestEndTime: Long = 0

    private var responseStartTime: Long = 0

    private var responseEndTime: Long = 0

    private var rtt: Long = 0L

    private var port: Int = 0

    private var peerIp: String = ""

    private var socketReused: Boolean = false

    private var requestHeaderBytes: Long = 0

    private var requestBodyBytes: Long = 0

    private var responseHeaderBytes: Long = 0

    private var responseBodyBytes: Long = 0

    private var protocol: String = "unknown"

    override fun callStart(call: Call) {
        fetchStartTime = System.currentTimeMillis()
        // The request start is taken as the call start, so rtt and throughput include any DNS,
        // connect and TLS time.
        requestStartTime = fetchStartTime
        // Reuse is assumed until connectStart shows that a new connection was opened.
        socketReused = true
    }

    /**
     * Lookup start, as a wall-clock reading in epoch milliseconds.
     */
    override fun dnsStart(call: Call, domainName: String) {
        domainLookUpStartTime = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        domainLookUpEndTime = System.currentTimeMillis()
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartTime = System.currentTimeMillis()
        socketReused = false
        // address is null for an unresolved socket address, and peerIp then becomes empty.
        peerIp = inetSocketAddress.address?.hostAddress ?: ""
        port = inetSocketAddress.port
    }

    override fun secureConnectStart(call: Call) {
        secureConnectStartTime = System.currentTimeMillis()
    }

    override fun secureConnectEnd(call: Call, connection: Handshake?) {
        secureConnectEndTime = System.currentTimeMillis()
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, negotiatedProtocol: Protocol?) {
        connectEndTime = System.currentTimeMillis()
        protocol = negotiatedProtocol?.toString() ?: "unknown"
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        requestHeaderBytes = request?.headers?.byteCount() ?: return
    }

    override fun requestBodyEnd(call: Call, bytes: Long) {
        requestBodyBytes = bytes
    }

    override fun responseHeadersStart(call: Call) {
        responseStartTime = System.currentTimeMillis()
        // rtt runs from call start to the first response header. For example, callStart at 1000 ms
        // and responseHeadersStart at 1250 ms give 250.
        rtt = responseStartTime - requestStartTime
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        responseHeaderBytes = response.headers.byteCount()
    }

    override fun responseBodyEnd(call: Call, bytes: Long) {
        responseEndTime = System.currentTimeMillis()
        // requestEnd takes the response end time, so it marks when the whole exchange finished,
        // not when the request was sent.
        requestEndTime = responseEndTime
        responseBodyBytes = bytes
    }

    override fun responseBodyStart(call: Call) {
    }

    override fun callEnd(call: Call) {
    }

    /**
     * Maps the type string from NetworkUtils to a numeric code. A null string counts as "none"
     * (1), while wifi, 5g and any unrecognised string all give 6.
     */
    private fun getNetworkType(context: Context): Int {
        return when (NetworkUtils.getNetworkType(context) ?: "none") {
            "none" -> 1
            "5g" -> 6
            "4g" -> 5
            "3g" -> 4
            "2g" -> 3
            "wifi" -> 6
            "unknown" -> 0
            else -> 6
        }
    }

    private fun getDownstreamThroughputKbps(): Long {
        // The duration runs in seconds from the first response header to the body end. The bit
        // count is divided by 1024 in whole numbers before the double division, so fewer than 128
        // bytes count as 0. For example, 2048 bytes over 500 ms give 16 / 0.5 = 32. A zero
        // duration makes the division infinite, and toLong turns that into Long.MAX_VALUE.
        val requestDuration = (responseEndTime - responseStartTime) / 1000.0
        val responseBytes = responseHeaderBytes + responseBodyBytes
        return (responseBytes * 8 / 1024 / requestDuration).toLong()
    }

    private fun getThroughputKbps(): Long {
        // Counts bytes in both directions over the span from call start to body end. For example,
        // 512 bytes sent and 1536 received over 1 s give 2048 * 8 / 1024 / 1 = 16.
        val requestDuration = (responseEndTime - requestStartTime) / 1000.0
        val requestBytes = requestHeaderBytes + requestBodyBytes
        val responseBytes = responseHeaderBytes + responseBodyBytes
        return ((requestBytes + responseBytes) * 8 / 1024 / requestDuration).toLong()
    }

    /**
     * All three rtt estimates reuse the single rtt reading. Only the network type is read fresh
     * from the context; every other value comes from the fields as last set, so stages that never
     * fired report 0.
     */
    fun getTimingInfo(context: Context): Map<String, Any?> {
        val networkType = getNetworkType(context)
        val authorizationRtt = rtt
        val httpRttEstimate = rtt
        val transportRttEstimate = rtt
        val downstreamThroughputKbpsEstimate = getDownstreamThroughputKbps()
        val throughputKbps = getThroughputKbps()
        val peerIP = peerIp
        val socketReused = socketReused
        val sentBytesCount = requestBodyBytes + requestHeaderBytes
        val receivedBytedCount = responseBodyBytes + responseHeaderBytes
        val usingHighPerformanceMode = false
        return mapOf(
            "fetchStart" to fetchStartTime,
            "domainLookUpStart" to domainLookUpStartTime,
            "domainLookUpEnd" to domainLookUpEndTime,
            "connectStart" to connectStartTime,
            "connectEnd" to connectEndTime,
            "SSLconnectionStart" to secureConnectStartTime,
            "SSLconnectionEnd" to secureConnectEndTime,
            "requestStart" to requestStartTime,
            "requestEnd" to requestEndTime,
            "responseStart" to responseStartTime,
            "responseEnd" to responseEndTime,
            "rtt" to authorizationRtt,
            "estimate_nettype" to networkType,
            "httpRttEstimate" to httpRttEstimate,
            "transportRttEstimate" to transportRttEstimate,
            "downstreamThroughputKbpsEstimate" to downstreamThroughputKbpsEstimate,
            "throughputKbps" to throughputKbps,
            "peerIP" to peerIP,
            "port" to port,
            "socketReused" to socketReused,
            "sendBytesCount" to sentBytesCount,
            "receivedBytedCount" to receivedBytedCount,
            "protocol" to protocol,
            "usingHighPerformanceMode" to usingHighPerformanceMode
        )
    }

}
