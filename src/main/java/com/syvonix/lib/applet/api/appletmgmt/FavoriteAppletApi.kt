/*
 * Serves two asynchronous applet events: listing the favorite applets, with optional paging, and
 * deleting one favorite by appId. invoke routes each event name to a private handler. The handler
 * calls the shared AppletFavoriteManager instance and turns its success or error into an apiOk or
 * apiFail result on the given ICallback. An event name not in the when gets no callback at all.
 */
package com.syvonix.lib.applet.api.appletmgmt

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject

class FavoriteAppletApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf(
        "favoriteAppletGetList",
        "favoriteAppletDelete"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "favoriteAppletGetList" -> this.getFavoriteAppletList(event, param, callback)
            "favoriteAppletDelete" -> this.deleteApplet(event, param, callback)
        }
    }

    companion object {
        const val PARAM_APP_ID = "appId"
        const val PARAM_PAGE_NO = "pageNo"
        const val PARAM_PAGE_SIZE = "pageSize"
    }

    private fun getFavoriteAppletList(event: String, param: JSONObject, callback: ICallback) {
        // The has() check keeps a missing pageNo or pageSize as null, so the manager can tell "not
        // given" from 0; a present but non-numeric value still becomes 0 through optInt.
        val pageNo = if (param.has(PARAM_PAGE_NO)) {
            param.optInt(PARAM_PAGE_NO)
        } else {
            null
        }
        val pageSize = if (param.has(PARAM_PAGE_SIZE)) {
            param.optInt(PARAM_PAGE_SIZE)
        } else {
            null
        }
        AppletFavoriteManager.instance.getFavoriteApplets(host, pageNo, pageSize,
            onSuccess = { resp ->
                if (resp == null) {
                    // A null response with no error is still reported as a failure.
                    callback.onFail(apiFail(event))
                } else {
                    val ret = apiOk(event)
                    // The response goes through Gson to text and then into a JSONObject under
                    // "data", so it must serialize to a JSON object; the JSONObject constructor
                    // throws on anything else.
                    ret.put("data", JSONObject(gSon.toJson(resp)))
                    callback.onSuccess(ret)
                }
            },
            onError = {
                callback.onFail(apiFail(event))
            })
    }

    private fun deleteApplet(event: String, param: JSONObject, callback: ICallback) {
        // optString gives an empty string, not null, when appId is missing, and that empty id is
        // passed on to removeFavorite.
        val appId = param.optString(PARAM_APP_ID)
        AppletFavoriteManager.instance.removeFavorite(appId, host, object : FinSimpleCallback<Any>() {
            override fun onError(code: Int, message: String) {
                callback.onFail(apiFail(event))
            }

            override fun onSuccess(data: Any?) {
                callback.onSuccess(apiOk(event))
            }
        })
    }

}
