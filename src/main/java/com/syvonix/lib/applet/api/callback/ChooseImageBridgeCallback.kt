package com.syvonix.lib.applet.api.callback

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * The callback a screen hands to the image-choose bridge: results go on to [callback], and the
 * picker activities are started from [activity], so their results come back to it.
 */
class ChooseImageBridgeCallback(
    private val activity: Activity,
    private val callback: ICallback
) : ICallback {
    override fun getEvent(): Event = callback.getEvent()
    override fun onSuccess(result: JSONObject?) = callback.onSuccess(result)
    override fun onFail() = callback.onFail()
    override fun onFail(result: JSONObject?) = callback.onFail(result)
    override fun onCancel() = callback.onCancel()
    override fun onCancel(result: JSONObject?) = callback.onCancel(result)
    override fun startActivity(intent: Intent?) = activity.startActivity(intent)
    override fun startActivityForResult(intent: Intent?, requestCode: Int) =
        activity.startActivityForResult(intent, requestCode)
}
