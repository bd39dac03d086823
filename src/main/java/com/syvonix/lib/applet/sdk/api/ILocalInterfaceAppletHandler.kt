package com.syvonix.lib.applet.sdk.api

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import java.io.File

/**
 * Host hook that supplies the packages of applets started through a local interface request:
 * it writes the package to outputFile and answers with the package password (or null).
 */
interface ILocalInterfaceAppletHandler {
    fun downloadApplet(
        application: Application,
        request: IFinAppletRequest,
        appletInfo: FetchAppletInfo,
        fetchPackage: FetchPackage,
        outputFile: File,
        callback: FinCallback<String>
    )
}
