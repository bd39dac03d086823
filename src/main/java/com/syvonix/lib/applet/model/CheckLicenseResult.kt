package com.syvonix.lib.applet.model

/** Outcome of a store's licence configuration check, sent to the host as JSON. */
class CheckLicenseResult {
    var licenseRequestSuccess = false
    var apiUrlValid = false
    var androidDeviceEnable = false
    var deviceAllowed = false
    var appStoreNumValid = false
}
