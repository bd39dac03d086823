/*
 * Returns the host's store configuration to the applet as a JSON object: the config is serialized
 * with the shared Gson instance, parsed back into a JSONObject and passed to onSuccess.
 */
package com.syvonix.lib.applet.api.finstoreconfig

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject

class FinstoreConfigApi(private val host: Host) : BaseApi(host.activity) {
      private fun readFinstoreConfig(callback: ICallback) {
        try {
            val finstoreConfig = gSon.toJson(host.finStoreConfig)

            // An empty serialization fails here; serialization or parse errors are caught below
            // and also reported through onFail.
            if (finstoreConfig.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(finstoreConfig))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("getFinstoreConfig")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getFinstoreConfig" -> readFinstoreConfig(callback)
        }
    }
}
