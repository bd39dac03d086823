package com.syvonix.lib.applet.interfaces

import android.content.Intent
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * Answers one API call. The API manager's callbacks complete errMsg as "<event>:ok",
 * "<event>:fail[ <message>]" or "<event>:cancel" before the result goes back to the script.
 */
interface ICallback {
    fun getEvent(): Event

    fun onSuccess(result: JSONObject?)

    fun onFail()

    fun onFail(result: JSONObject?)

    fun onCancel()

    fun onCancel(result: JSONObject?)

    fun startActivity(intent: Intent?)

    /**
     * The activity's result is handed to the calling API's onActivityResult with this callback.
     */
    fun startActivityForResult(intent: Intent?, requestCode: Int)
}
