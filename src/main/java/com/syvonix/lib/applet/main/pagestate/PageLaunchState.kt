/*
 * Decides which page an applet opens on and sends the launch events. On a first launch, the start
 * params are stored in finContext, an appLaunch URL event is published, and the host is told over
 * IPC that the applet is active. On a relaunch, the ReLaunchMode decides whether to rebuild the
 * page path and send it to the service. Either relaunch path then reports a hot start, or a launch
 * error if the current page core has one. buildPagePath turns the start params into both the
 * published URL and the JSON page descriptor.
 */
package com.syvonix.lib.applet.main.pagestate

import com.google.gson.JsonObject
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.json.JSONObject

internal class PageLaunchState(host: Host, private val reLaunch: Boolean) :
    LoadState(host) {

    private fun dispatchLaunch() {
        if (reLaunch) {
            handleExistingPage()
        } else {
            // Start params are stored before the onActive IPC call is made.
            initStartParams()
            host.invokeIpc("onActive") {
                it.onActive(finAppInfo.appId)
            }
        }
    }

    private fun initStartParams() {
        var url: JsonObject? = null
        // With start params, buildPagePath publishes the appLaunch event. Without them, the root
        // path is published directly and url stays null, so onAppLaunch gets null.
        finAppInfo.startParams?.let {
            // A deep copy is stored so that later ONLY_PARAMS_DIFF checks compare against the
            // params as they were at launch.
            finContext.startParams = it.deepCopy()
            url = buildPagePath(false)
        } ?: run {
            finContext.startParams = null
            val initPath = appConfig.rootPath
            sendUrlEvent("appLaunch", initPath)
        }
        stateHolder.onAppLaunch(url?.toString(), false)
    }

    private fun handleExistingPage() {
        fun reLaunch() {
            finContext.startParams = finAppInfo.startParams?.deepCopy()
            val url = buildPagePath(true)
            // A path is sent to the service only when the descriptor has at least one property.
            // Blank pageURL and launchParams with no referrerInfo give an empty object, and then
            // only the reLaunch URL event is published.
            if (url.size() > 0) {
                stateHolder.sendToService("onServiceReadyDone", url.toString(), 0)
            }
        }

        val pageFrame = coreContext?.pageFrame
        // With no page frame there is nothing to keep, so the relaunch is done without consulting
        // the mode; either way a hot start is reported with no error.
        if (pageFrame == null) {
            reLaunch()
            reportHotStart(null)
        } else {
            if (needsRelaunch()) {
                reLaunch()
                reportHotStart(null)
            } else {
                reportHotStart(null)
            }
        }
    }

    private fun needsRelaunch(): Boolean {
        val reLaunchMode = finAppInfo.reLaunchMode
        // reLaunchMode must name one of the four constants, since Enum.valueOf throws otherwise.
        // Params count as empty when pageURL and launchParams are blank and referrerInfo has no
        // entries.
        return when (IFinAppletRequest.ReLaunchMode.valueOf(reLaunchMode)) {
            IFinAppletRequest.ReLaunchMode.PARAMS_EXIST -> {
                // PARAMS_EXIST relaunches only when params are present and not empty.
                finAppInfo.startParams?.let {
                    !(it.pageURL.isNullOrBlank() && it.launchParams.isNullOrBlank() && (it.referrerInfo?.size() ?: 0) == 0)
                } ?: false
            }
            IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF -> {
                finAppInfo.startParams?.let {
                    if (it.pageURL.isNullOrBlank() && it.launchParams.isNullOrBlank() && (it.referrerInfo?.size() ?: 0) == 0) {
                        false
                    } else {
                        // Compared against the copy saved in finContext. If nothing was saved,
                        // non-empty params always relaunch. For example, launchParams "a=1"
                        // against a saved "a=2" gives true.
                        finContext.startParams?.let { params ->
                            it.pageURL != params.pageURL
                                    || it.launchParams != params.launchParams
                                    || it.referrerInfo != params.referrerInfo
                        } ?: true
                    }
                } ?: false
            }
            IFinAppletRequest.ReLaunchMode.ALWAYS -> true
            IFinAppletRequest.ReLaunchMode.NEVER -> false
        }
    }

    override fun onCreate() {
        super.onCreate()
        dispatchLaunch()
    }

    private fun buildPagePath(reLaunch: Boolean): JsonObject {
        val startParams = finAppInfo.startParams
        val pageURL = startParams?.pageURL
        val json = JsonObject()
        // Blank pageURL falls back to the root path, adds no "path" property and leaves
        // showBackToHomePage unchanged. For example, "/pages/home" becomes "pages/home.html", the
        // "path" property is "pages/home", and the back-to-home button shows unless that is the
        // root path.
        val pagePath = if (pageURL.isNullOrBlank()) {
            appConfig.rootPath
        } else {
            var path = pageURL!!
            if (path.startsWith("/")) {
                path = path.substring(1)
            }
            if (!path.endsWith(".html")) {
                path += ".html"
            }
            json.addProperty("path", path.removeSuffix(".html"))
            appConfig.showBackToHomePage = !appConfig.isRootPath(path)
            path
        }
        val launchParams = startParams?.launchParams
        // launchParams is appended after "?" even if blank. For example, "pages/home.html" with
        // "a=1&b" gives "pages/home.html?a=1&b", and the query object is {"a":"1"}.
        val fullPath = "$pagePath${launchParams?.let { "?$it" } ?: ""}"
        if (reLaunch) {
            sendUrlEvent("reLaunch", fullPath)
        } else {
            sendUrlEvent("appLaunch", fullPath)
        }
        if (launchParams != null) {
            if (launchParams.isNotBlank()) {
                val query = JsonObject()
                // Only parts of the form key=value are added to the query
                launchParams.split("&").forEach {
                    // A part with no '=' or starting with '=' is skipped. For "k=a=b" the value is
                    // "a=b".
                    if (it.indexOf("=") > 0) {
                        val split = it.split("=", limit = 2)
                        query.addProperty(split[0], split[1])
                    }
                }
                json.add("query", query)
            }
        }
        // referrerInfo is added as the same JSON object, not a copy.
        if (startParams?.referrerInfo != null) {
            json.add("referrerInfo", startParams.referrerInfo)
        }
        return json
    }

    private fun reportHotStart(error: String?) {
        // The launching flag is cleared before the outcome is reported.
        coreContext?.setLaunching(false)
        // This uses a plain let, not ?.let, so the block always runs; a null error, including when
        // there is no page core, counts as a finished launch.
        coreContext?.pageFrame?.pageCore?.error.let {
            if (it == null) {
                eventQueue.onLaunchFinished(
                    "hot_start",
                    error.orEmpty(), coreContext?.pageFrame?.pageCore?.pageId
                )
            } else {
                eventQueue.onLaunchError(coreContext?.pageFrame?.pageCore, it)
                host.handleLaunchError(true)
            }
        }
    }

    private fun sendUrlEvent(event: String, initPath: String) {
        // The path is wrapped as a JSON object with a single "url" key.
        val data = JSONObject().put("url", initPath).toString()
        host.publishEvent(event, data, true, null)
    }

}
