/*
 * Builds the startup globals the applet's JavaScript runtime reads, in two forms. One is an inline
 * script placed after the page's <head> tag for WebView pages, and the other is direct V8 global
 * assignments for J2V8. Both forms share the launch options from buildLaunchOptions, the
 * weak-network status, the canvas flag, host info and account info. buildH5InjectScript makes a
 * separate, shorter snippet for H5 pages. JvmName exposes these top-level functions to Java as
 * static methods of ScriptInjector.
 */
@file:JvmName("ScriptInjector")

package com.syvonix.lib.applet.service

import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.CanvasManager2
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debug.util.DebugUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/*
 * 注入与 js 引擎相关的初始化变量
 */

fun buildInjectScript(
    context: Context,
    html: String,
    liveComponetUseNative: Boolean,
    finclipTongceng: String?,
    pageCountLimit: Int,
    enableDebug: Boolean,
    startParams: FinAppInfo.StartParams?,
    appConfig: AppConfig,
    menuButtonBoundingClientRect: JSONObject?,
    extClientInfo: JSONObject?,
    appInfo: JSONObject?,
    isSupportTextAreaLineHeight: Boolean?
): String {
    // replace inserts the script after every literal "<head>". A page whose head tag has
    // attributes, or has no head tag, gets nothing injected.
    return html.replace(
        "<head>", "<head>\n  " +
                "<script>${
                    buildWindowScript(
                        context,
                        liveComponetUseNative,
                        finclipTongceng,
                        pageCountLimit,
                        enableDebug,
                        startParams,
                        appConfig,
                        menuButtonBoundingClientRect,
                        extClientInfo,
                        appInfo,
                        isSupportTextAreaLineHeight
                    )
                }</script>"
    )
}

/**
 * js 引擎中需要的初始化变量
 */
private fun buildWindowScript(
    context: Context,
    liveComponetUseNative: Boolean,
    finclipTongceng: String?,
    pageCountLimit: Int,
    enableDebug: Boolean,
    startParams: FinAppInfo.StartParams?,
    appConfig: AppConfig,
    menuButtonBoundingClientRect: JSONObject?,
    extClientInfo: JSONObject?,
    appInfo: JSONObject?,
    isSupportTextAreaLineHeight: Boolean?
): String {
    val content = StringBuilder()

    if (liveComponetUseNative) {
        content.append("window.__fcjs_liveComponetUseNative = true; ")
    }
    // The value is spliced in unquoted, so it is read as a JavaScript expression: "true" becomes a
    // boolean.
    if (!finclipTongceng.isNullOrBlank()) {
        content.append("window.isSupportFinclipTongceng = $finclipTongceng; ")
    }
    // The network info's toString is also spliced in raw, so it must already be valid JavaScript.
    val networkStatus = NetworkUtils.getWeakNetworkInfo(NetworkUtils.getCurrentStatus(context)).toString()

    // Statements are joined with "; " into one inline script, and _launchOption is emitted as a
    // JSON object literal.
    content.append("window.__fcjs_user_data_path ='finfile://usr'; window.isSupportFinclipWebsocket='true'; ")
        .append("window.__enableDebug = $enableDebug; ")
        .append("window.__fcjs_environment = 'miniprogram'; ")
        .append("window._launchOption = ${buildLaunchOptions(startParams, appConfig)}; ")
        .append("window.__pageCountLimit = $pageCountLimit; ")
        .append("window.__networkStatus = $networkStatus; ")

    // The canvas flag is added only for a live home activity, and it is quoted, so JS sees the
    // string 'true' or 'false' rather than a boolean.
    if (context is FinAppHomeActivity && !context.isDestroyed) {
        val isNewCanvasSupported = CanvasManager2.getManager(context).isEnabled()
        content.append("window.isNewCanvasSupported = '$isNewCanvasSupported';")
    }

    if (menuButtonBoundingClientRect != null) {
        // Without the window prefix, this sloppy-mode assignment still creates a global property.
        content.append("__fcjs_menuButtonBoundingClientRect = $menuButtonBoundingClientRect; ")
    }

    if (extClientInfo != null) {
        content.append("window.__ext_user_info = $extClientInfo; ")
    }
    if (appInfo != null) {
        content.append("window.__accountInfo = $appInfo; ")
    }

    if (isSupportTextAreaLineHeight == true) {
        content.append("window.isSupportTextAreaLineHeight = true; ")
    }

    val script = content.toString()

    FLog.d("InjectJSToWindow", "script:$script")

    return script
}

/**
 * Builds a JSON string with path, an optional query and optional referrerInfo. For example,
 * launchParams "a=1&b=x=y&c&=v" gives query {"a":"1","b":"x=y"}. Here "c" has no '=', "=v" has '='
 * at index 0, so both are skipped, and a repeated key keeps its last value.
 */
fun buildLaunchOptions(startParams: FinAppInfo.StartParams?, appConfig: AppConfig): String {
    val jsonObj = JSONObject()

    if (startParams == null) {
        // Without start params, only the root path is emitted, with ".html" stripped:
        // "pages/index.html" becomes "pages/index".
        jsonObj.put("path", appConfig.rootPath.removeSuffix(".html"))
        return jsonObj.toString()
    }

    jsonObj.put(
            "path",
            startParams.pageURL.orElseGet { appConfig.rootPath }.removeSuffix(".html")
    )

    val launchParams = startParams.launchParams
    if (!launchParams.isNullOrBlank()) {
        val query = JSONObject()
        val splitLaunchParams = launchParams.split("&").toTypedArray()
        var indexOfEqualSign: Int
        for (item in splitLaunchParams) {
            indexOfEqualSign = item.indexOf("=")
            if (indexOfEqualSign > 0) {
                // The limit of 2 splits only at the first '=', so the value keeps any later '='
                // and is stored undecoded as a string.
                val key = item.split("=".toRegex(), 2).toTypedArray()
                query.put(key[0], key[1])
            }
        }
        jsonObj.put("query", query)
    }

    val referrerInfo = startParams.referrerInfo
    if (referrerInfo != null) {
        jsonObj.put("referrerInfo", referrerInfo)
    }

    return jsonObj.toString()
}

/**
 * This sets the same kind of globals as buildWindowScript, but directly on the V8 runtime. Here
 * launch options, host info and account info are JSON strings rather than object literals, and
 * isNewCanvasSupported is a real boolean. __ext_user_info and __accountInfo are always set.
 */
fun injectV8Globals(host: Host, v8: V8) {
    val activity = host.activity

    v8.add("__fcjs_user_data_path", "finfile://usr")
    v8.add("isSupportFinclipWebsocket", "true")
    v8.add("__pageCountLimit", host.finAppConfig.pageCountLimit)
    v8.add("__enableDebug", DebugUtils.isDebugEnabled(activity, host.finAppConfig, host.finAppInfo))
    v8.add("_launchOption", buildLaunchOptions(host.finContext.startParams, host.appConfig))

    val networkStatus = NetworkUtils.getWeakNetworkInfo(NetworkUtils.getCurrentStatus(activity)).toString()
    v8.add("__networkStatus", networkStatus)

    // The canvas manager is consulted only while the activity is alive.
    if (!activity.isDestroyed) {
        val isNewCanvasSupported = CanvasManager2.getManager(activity).isEnabled()
        v8.add("isNewCanvasSupported", isNewCanvasSupported)
    }

    // The menu-button rect is added only for AppHost hosts whose helper returns a non-null rect.
    if (host is AppHost) {
        val menuButtonClientRect = host.menuButtonHelper()?.boundingClientRect()
        if (menuButtonClientRect != null) {
            v8.add("__fcjs_menuButtonBoundingClientRect", menuButtonClientRect.toString())
        }
    }

    v8.add("__ext_user_info", buildHostInfo(host).toString())
    v8.add("__accountInfo", buildAppInfo(host.finAppInfo).toString())
}

/**
 * Each statement carries a "javascript:" prefix. After the first one, JavaScript parses each
 * prefix as a statement label, so the whole string runs as one script. A null pageCountLimit is
 * written as null.
 */
fun buildH5InjectScript(
    isPreview: Boolean,
    pageCountLimit: Int?
): String {
    val content = StringBuilder()
    // The stub bridge with a no-op subscribeHandler is created only if the page has not defined
    // FinChatJSBridge, so calls to it do not throw.
    content.append("javascript:window.__fcjs_environment = 'miniprogram'; ")
        .append("javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; ")

    if (isPreview) {
        content.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
            .append("javascript:window.__pageCountLimit = $pageCountLimit; ")
    }

    val script = content.toString()

    FLog.d("InjectJSToWindow", "script(${if (isPreview) "external " else ""}h5):$script")
    return script
}

/**
 * userId and phone are added only when non-empty. channel is always present and falls back to the
 * activity's package name.
 */
fun buildHostInfo(host: Host): JSONObject {
    val json = JSONObject()
    val apiServer: String
    val userId = host.finAppConfig.userId
    val phone = host.finAppConfig.phone

    apiServer = host.finStoreConfig.apiServer

    val channel = host.finAppConfig.channel
    json.put("apiServer", apiServer)
    json.put("appId", host.appId)
    if (userId.isNotEmpty()) {
        json.put("userId", userId)
    }
    if (phone.isNotEmpty()) {
        json.put("phone", phone)
    }
    if (channel.isNotEmpty()) {
        json.put("channel", channel)
    } else {
        json.put("channel", host.activity.packageName)
    }
    return json
}

/**
 * appTitle is exposed as nickname and appAvatar as icon.
 */
fun buildAppInfo(finAppInfo: FinAppInfo): JSONObject {
    val json = JSONObject()

    json.put("appId", finAppInfo.appId)
    json.put("nickname", finAppInfo.appTitle)
    json.put("icon", finAppInfo.appAvatar)

    return json
}
