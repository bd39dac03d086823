/*
 * Handles keyboard and text-input requests from the page bridge: invoke routes each event name
 * listed by apis to a private handler that works through the current page's text editor manager.
 * Selection, hide and show requests act on the current page through host.pageView or the activity.
 * The three update requests instead find the page core by its webviewId through
 * host.runForWebViewId and pass the whole parameter object on as a JSON string. Handlers answer
 * through the supplied callback, with apiOk(event) as the success payload for the update requests.
 */
package com.syvonix.lib.applet.api.page

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.ActivityHostHelper
import org.json.JSONObject

internal class KeyboardApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val UPDATE_INPUT = "updateInput"
        private const val UPDATE_NATIVE_INPUT = "updateNativeInput"
        private const val UPDATE_NATIVE_TEXT_AREA = "updateNativeTextArea"
        private const val SHOW_KEYBOARD = "showKeyboard"
        private const val HIDE_KEYBOARD = "hideKeyboard"
        private const val GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
    }

    /**
     * Replies with the selection as an object whose start and end come from the pair's first and
     * second values. A null selection, or a missing page view, page core or editor manager
     * anywhere along the safe-call chain, yields the failure "no focused input".
     */
    private fun sendSelectedRange(callback: ICallback) {
        val textRange = host.pageView?.pageCore?.textEditorManager?.getSelection()
        if (textRange != null) {
            callback.onSuccess(
                JSONObject()
                    .put("start", textRange.first)
                    .put("end", textRange.second)
            )
        } else {
            fail(callback, "no focused input")
        }
    }

    private fun showSoftKeyboard() {
        ActivityHostHelper.showSoftInput(host.activity)
    }

    override fun apis(): Array<String> = arrayOf(
        HIDE_KEYBOARD,
        GET_SELECTED_TEXT_RANGE,
        UPDATE_INPUT,
        SHOW_KEYBOARD,
        UPDATE_NATIVE_INPUT,
        UPDATE_NATIVE_TEXT_AREA
    )

    /**
     * Logs every call, then dispatches by event name; only names from apis are matched, and any
     * other name falls through the when without touching the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            GET_SELECTED_TEXT_RANGE -> sendSelectedRange(callback)
            HIDE_KEYBOARD -> hideSoftKeyboard(callback)
            UPDATE_INPUT -> updateInput(event, param, callback)
            UPDATE_NATIVE_INPUT -> updateNativeInput(event, param, callback)
            UPDATE_NATIVE_TEXT_AREA -> updateNativeTextArea(event, param, callback)
            SHOW_KEYBOARD -> {
                showSoftKeyboard()
                callback.onSuccess(null)
            }
        }
    }

    /**
     * The keyboard is hidden only when the editor manager is reachable, but success is reported
     * either way, so a missing page still answers success.
     */
    private fun hideSoftKeyboard(callback: ICallback) {
        host.pageView?.pageCore?.textEditorManager?.let {
            it.hideKeyboard()
        }
        callback.onSuccess(null)
    }

    private fun updateInput(event: String, param: JSONObject, callback: ICallback) {
        // getInt throws JSONException when webviewId is missing or not an integer, so the handler
        // stops before reaching the host or the callback.
        val webviewId = param.getInt("webviewId")
        host.runForWebViewId(webviewId) { pageCore ->
            pageCore.textEditorManager.updateInput(param.toString(), null)
            // Success is sent from inside the block, so it is reported only if runForWebViewId
            // runs the block.
            callback.onSuccess(apiOk(event))
        }
    }

    private fun updateNativeInput(event: String, param: JSONObject, callback: ICallback) {
        // Same flow as updateInput, forwarding the full parameters to updateNativeInput instead.
        val webviewId = param.getInt("webviewId")
        host.runForWebViewId(webviewId) { pageCore ->
            pageCore.textEditorManager.updateNativeInput(param.toString(), null)
            callback.onSuccess(apiOk(event))
        }
    }

    private fun updateNativeTextArea(event: String, param: JSONObject, callback: ICallback) {
        // Same flow as updateInput, forwarding the full parameters to updateNativeTextArea
        // instead.
        val webviewId = param.getInt("webviewId")
        host.runForWebViewId(webviewId) { pageCore ->
            pageCore.textEditorManager.updateNativeTextArea(param.toString(), null)
            callback.onSuccess(apiOk(event))
        }
    }
}
