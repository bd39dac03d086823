package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Host hook told the applet's app.json init data; built by class name with a no-arg constructor.
 */
interface IAppJsonHandler {
    fun onAppJsonInit(finAppInfo: FinAppInfo, initData: String)
}
