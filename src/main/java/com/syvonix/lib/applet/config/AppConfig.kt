package com.syvonix.lib.applet.config

import android.app.Activity
import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.File

/**
 * One running applet's app config: where its framework and source files are, and the app.json
 * options (entry page, window, per-page window, tab bar, preload rules) the service sends once it
 * has started (initConfig). Page options override the app's window options.
 */
class AppConfig(val finAppletStoreName: String, val frameworkVersion: String, val appId: String) {

    private var config = JSONObject()

    /** The entry page, without leading "/" or ".html". */
    var rootPath: String = ""
        private set

    var showBackToHomePage = false

    val windowNavigationStyle: String get() = windowOption(null, "navigationStyle") ?: "default"

    val windowFullscreen: Boolean get() = windowOption(null, "fullscreen") == "true"

    val enableScreenShot: Boolean get() = config.optBoolean("enableScreenShot", true)

    val isTopTabBar: Boolean get() = config.optJSONObject("tabBar")?.optString("position") == "top"

    /** A preload rule: the subpackages to fetch when a page opens, and on which network. */
    data class PreloadRuleItem(val network: String?, val packages: List<String>?)

    fun initConfig(activity: Activity, host: Host, json: String?) {
        config = try {
            JSONObject(json.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        val entry = config.optString("entryPagePath").ifEmpty { config.optJSONArray("pages")?.optString(0).orEmpty() }
        rootPath = pagePath(entry)
    }

    fun isRootPath(path: String?): Boolean = pagePath(path) == rootPath

    fun getNavigationBarTitleText(url: String?): String = windowOption(url, "navigationBarTitleText").orEmpty()

    fun getBackgroundColor(context: Context, url: String?): Int =
        windowOption(url, "backgroundColor")?.let { ColorUtil.parseColor(it) } ?: Color.WHITE

    fun getBackgroundTextStyle(context: Context, url: String?): String = windowOption(url, "backgroundTextStyle") ?: "dark"

    fun isEnablePullDownRefresh(path: String?): Boolean = windowOption(path, "enablePullDownRefresh") == "true"

    fun isHideNavigationBarMoreButton(url: String?): Boolean = windowOption(url, "hideMoreButton") == "true"

    fun isHideNavigationBarCloseButton(url: String?): Boolean = windowOption(url, "hideCloseButton") == "true"

    fun getPageOrientation(url: String?): String? = windowOption(url, "pageOrientation")

    fun isCustomTabBar(): Boolean = config.optJSONObject("tabBar")?.optBoolean("custom") == true

    /** The page paths and texts of the tab bar's items; empty without a tabBar. */
    fun getTabBarItems(): List<Pair<String, String>> = config.optJSONObject("tabBar")?.optJSONArray("list")
        ?.let { list -> List(list.length()) { pagePath(list.optJSONObject(it)?.optString("pagePath")) to list.optJSONObject(it)?.optString("text").orEmpty() } }
        .orEmpty()

    fun getPreloadRuleItem(path: String?): PreloadRuleItem? {
        val rule = config.optJSONObject("preloadRule")?.optJSONObject(pagePath(path)) ?: return null
        val packages = rule.optJSONArray("packages")?.let { arr -> List(arr.length()) { arr.optString(it) } }
        return PreloadRuleItem(rule.optString("network").ifEmpty { null }, packages)
    }

    /** Pages of plugins ("plugin://name/page") live under "__plugin__/name/page". */
    fun replacePluginUrl(page: String?): String =
        if (page.orEmpty().startsWith("plugin://")) "__plugin__/" + page.orEmpty().removePrefix("plugin://") else page.orEmpty()

    fun getFrameworkDir(context: Context): File = StorageUtil.getFrameworkDir(context, finAppletStoreName, frameworkVersion)

    fun getMiniAppSourcePath(context: Context): String =
        StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId).absolutePath

    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /** The framework bundled into one file for stream loading. */
    fun getStreamLoadFrameworkFile(context: Context): File =
        File(StorageUtil.getStreamLoadDir(context, finAppletStoreName, frameworkVersion, appId), "framework.js")

    fun getGameJsFile(context: Context): File = File(getMiniAppSourcePath(context), "game.js")

    fun getGameJsonFile(context: Context): File = File(getMiniAppSourcePath(context), "game.json")

    fun getFrameworkGameFrameHtml(context: Context): File = File(getFrameworkDir(context), "game-frame.html")

    /** A finfile:// path as a path on disk; other paths are returned as they are. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        AbsAppletDirProvider.convertFinFilePath(context, this, path)

    fun getLocalFile(context: Context, path: String): File = File(getLocalFileAbsolutePath(context, path))

    internal fun pagePath(path: String?): String =
        path.orEmpty().substringBefore('?').removePrefix("/").removeSuffix(".html")

    /** The page's window option, else the app's. */
    private fun windowOption(url: String?, key: String): String? {
        val page = config.optJSONObject("page")?.optJSONObject(pagePath(url) + ".html")?.optJSONObject("window")
        val value = page?.opt(key) ?: config.optJSONObject("window")?.opt(key)
        return value?.toString()
    }
}
