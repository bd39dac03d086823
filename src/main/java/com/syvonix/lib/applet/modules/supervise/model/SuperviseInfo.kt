package com.syvonix.lib.applet.modules.supervise.model

/**
 * The device and host details an applet may read for supervision (getSuperviseInfo). Fields the
 * host side cannot know are left empty.
 */
data class SuperviseInfo(
    val systemVersion: String,
    val imei: String,
    val meid: String,
    val deviceId: String,
    val imsi: String,
    val oaid: String,
    val androidId: String,
    val mac: String,
    val bssid: String,
    val ip: String,
    val longitude: String,
    val latitude: String,
    val appVersion: String,
    val appVersionCode: String,
    val bundleId: String
)
