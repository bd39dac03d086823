/*
 * Answers one applet event, getSuperviseInfo. invoke routes it to fetchSuperviseInfo, which
 * reports the call as disabled when the host config says so. Otherwise it builds the supervise
 * info, serializes it with Gson and passes the resulting JSON object to the callback.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.supervise.SuperviseInfoFactory

import org.json.JSONObject

class SuperviseApi(private val host: Host) : BaseApi(host.activity) {

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        if (host.finAppConfig.isDisableGetSuperviseInfo) {
            callback.disabled("getSuperviseInfo")
        } else {
            val info = SuperviseInfoFactory(context).buildSuperviseInfo()
            FLog.d(TAG, "getSuperviseInfo:$info")
            // The Gson string is parsed again into a JSONObject because that is the type the
            // callback accepts.
            val json = gSon.toJson(info)
            callback.onSuccess(JSONObject(json))
        }
    }

    override fun apis(): Array<String> = arrayOf(
        "getSuperviseInfo"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any event other than getSuperviseInfo matches no branch, so the callback is never called
        // for it.
        when (event) {
            "getSuperviseInfo" -> {
                fetchSuperviseInfo(callback)
            }
        }
    }

    companion object {
        private const val TAG = "SuperviseModule"
    }

}
