package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * The web view of applet pages and games: loads the framework's frame html with the host's globals
 * injected, and can keep the soft keyboard up while the script edits text.
 */
open class FinPageWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    finAppInfo: FinAppInfo?
) : FinWebView(context, finAppConfig, false, finAppInfo) {

    private var holdKeyboard: Boolean? = null

    override fun tag(): String = "FinPageWebView"

    fun executeJavaScript(script: String) {
        executeJavaScript(script, null)
    }

    /**
     * Returns the html with a script after "<head>" that sets the globals the frame reads:
     * window.__ext_user_info (host info), window.__extraData and window.__ext_app_info.
     */
    fun injectScripts(html: String, extraData: String?, hostInfo: JSONObject, appInfo: JSONObject?): String {
        val script = StringBuilder()
            .append("window.__ext_user_info = ").append(hostInfo).append("; ")
            .append("window.__extraData = ").append(JSONObject.quote(extraData ?: "")).append("; ")
        appInfo?.let { script.append("window.__ext_app_info = ").append(it).append("; ") }
        return html.replaceFirst("<head>", "<head>\n  <script>$script</script>")
    }

    /**
     * true keeps the web view focusable in touch mode and focused, so the keyboard the script
     * opened stays up; null lets it go.
     */
    fun setHoldKeyboard(hold: Boolean?) {
        holdKeyboard = hold
        getWebView().isFocusableInTouchMode = hold == true
        if (hold == true) {
            getWebView().requestFocus()
        }
    }
}
