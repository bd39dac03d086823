/*
 * Exposes one applet API, setVisualEffectOnCapture, which sets or clears the window's FLAG_SECURE
 * to hide the screen content from screenshots and recordings or show it again. invoke routes the
 * event to applyVisualEffect, which checks the requested effect and the screenshot policy before
 * changing the window and answering the callback.
 */
package com.syvonix.lib.applet.visualeffect

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppConfigPriority
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class VisualEffectApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("setVisualEffectOnCapture")
    }

    override fun invoke(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        when (event) {
            "setVisualEffectOnCapture" -> applyVisualEffect(event, param, callback)
        }
    }


    private fun applyVisualEffect(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        val visualEffect = param.optString("visualEffect")
        // optString returns an empty string for a missing key, so an absent value fails here just
        // like any value other than "none" or "hidden".
        if (visualEffect != "none" && visualEffect != "hidden") {
            callback.onFail(apiFail(event, "invalid request data"))
            return
        }
        // The change is allowed when the applet file has screenshot priority or the app config
        // enables screenshots.
        if (host.finAppConfig.screenShotPriority != FinAppConfigPriority.APPLET_FILE
            && host.appConfig.enableScreenShot.not()
        ) {
            callback.onFail(apiFail(event, "invalid request"))
            return
        }

        // If the context is not an Activity, the window is left unchanged and the callback is not
        // called.
        val activity = context as? Activity
        activity?.apply {
            when (visualEffect) {
                "hidden" -> {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
                "none" -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
            }
        }
    }
}
