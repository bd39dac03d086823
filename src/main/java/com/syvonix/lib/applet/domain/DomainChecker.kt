/*
 * Decides whether a URL may be used for business pages, downloads, requests, sockets or uploads,
 * and routes non-web URLs to other apps. Each check* call goes through checkDomain, which records
 * the URL per type before testing it, so getLastUrl also returns URLs that were rejected.
 * checkDomain tests the port first, then the blacklist, then the per-type list and the whitelist.
 * matchesDomain accepts an entry as a prefix or as a "*." subdomain pattern, and
 * endsAtHostBoundary keeps a match from ending inside a longer host name.
 */
package com.syvonix.lib.applet.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.model.encodeUrl
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.regex.Pattern

class DomainChecker(
        private val host: Host,
        private val runtimeDomain: AppRuntimeDomain?,
        private val skipCheck: Boolean
) {

    /**
     * Holds the last URL passed to checkDomain for each type key; it is overwritten on every call
     * and never cleared here.
     */
    private val domainCache = linkedMapOf<String, String?>()

    /**
     * Null or empty URLs pass this test and are left to later checks. A URL that fails to parse
     * counts as illegal, so checkDomain reports it as ILLEGAL_PORT_EXCEEDS_LIMIT. ws and wss are
     * first mapped to http and https so that java.net.URL can parse them.
     */
    private fun isPortIllegal(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        try {
            var urlTemp = Pattern.compile("^wss://").matcher(url).replaceAll("https://")
            urlTemp = Pattern.compile("^ws://").matcher(urlTemp).replaceAll("http://")
            val url1 = URL(urlTemp.encodeUrl())
            val port = if (url1.port == -1) url1.defaultPort else url1.port
            return port !in 1..65535
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Returns the decoded value of the first body parameter in the query after the first '?', with
     * the key compared case-insensitively. Gives null when there is no query or no such pair.
     * Pairs with an empty key or value are skipped, so "?body=&body=hi" gives "hi".
     */
    private fun extractBody(url: String): String? {
        val url1 = url.substringAfter("?", "")
        if (url1.isEmpty()) return null
        val anchorArray = url1.split("&")
        for (anchor in anchorArray) {
            val equalIndex = anchor.indexOf("=")
            if (equalIndex > 0 && equalIndex < anchor.length - 1) {
                val key = anchor.substring(0, equalIndex)
                if (key.equals("body", true)) {
                    val value = anchor.substring(equalIndex + 1)
                    return if (value.isNotBlank()) URLDecoder.decode(value, "UTF-8") else ""
                }
            }
        }
        return null
    }

    /**
     * Only http and https URLs are checked; any other scheme is legal and is not recorded in
     * domainCache.
     */
    fun checkBusiness(url: String?): DomainCheckResult {
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain("business", runtimeDomain?.business?.domains, url)
        } else {
            DomainCheckResult.LEGAL
        }
    }

    fun checkDownload(url: String?): DomainCheckResult =
            checkDomain("download", runtimeDomain?.service?.download, url)

    fun checkRequest(url: String?): DomainCheckResult =
            checkDomain("request", runtimeDomain?.service?.request, url)

    fun checkSocket(url: String?): DomainCheckResult =
            checkDomain("socket", runtimeDomain?.service?.socket, url)

    fun checkUpload(url: String?): DomainCheckResult =
            checkDomain("upload", runtimeDomain?.service?.upload, url)

    fun getLastUrl(type: String): String? {
        return domainCache[type]
    }

    private fun checkDomain(
            type: String,
            domainApis: List<String>?,
            url: String?
    ): DomainCheckResult {
        FLog.d(TAG, "checkDomain : $type $domainApis $url")
        domainCache[type] = url

        // Because the port check runs before skipCheck, even skipped checks reject out-of-range or
        // unparsable URLs.
        if (isPortIllegal(url)) {
            return DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT
        }

        if (skipCheck) return DomainCheckResult.LEGAL

        if (host.finAppInfo.isLocalApplet && runtimeDomain == null) {
            return DomainCheckResult.LEGAL
        }

        val checkUrl = url
        if (checkUrl.isNullOrBlank() || checkUrl == "null") {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        // 黑名单，禁止使用
        val blacklist = runtimeDomain?.blacklist?.domains
        // The blacklist is tested before any allow list, so a URL listed in both is rejected.
        if (matchesDomain(checkUrl, blacklist)) {
            FLog.d(TAG, "url in blacklist")
            return DomainCheckResult.ILLEGAL_IN_BLACKLIST
        }

        // 本地接口小程序未配置白名单时直接放行
        if (host.finAppInfo.isLocalInterfaceApplet && runtimeDomain?.whitelist == null) {
            return DomainCheckResult.LEGAL
        }

        // 白名单
        val whitelist = runtimeDomain?.whitelist
        val whitelistApis = whitelist?.domains
        // A whitelist entry of exactly ".*" allows every URL; it is compared as plain text, not as
        // a regex.
        if (whitelistApis != null && whitelistApis.contains(".*")) {
            FLog.d(TAG, "url is legal")
            return DomainCheckResult.LEGAL
        }

        // 支持通配符匹配
        if (matchesDomain(checkUrl, domainApis.orEmpty().plus(whitelistApis.orEmpty()))) {
            FLog.d(TAG, "url is legal")
            return DomainCheckResult.LEGAL
        }

        FLog.d(TAG, "url not in domain list")
        return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
    }

    private fun matchesDomain(url: String, domainAPIs: List<String>?): Boolean {
        if (domainAPIs.isNullOrEmpty()) {
            return false
        }
        for (domainAPI in domainAPIs) {
            // Only the URL is lowercased; entries are compared as written.
            val lowerCaseUrl = url.toLowerCase(Locale.getDefault())
            if (lowerCaseUrl.startsWith(domainAPI) &&
                    endsAtHostBoundary(lowerCaseUrl, domainAPI.length, domainAPI)) {
                return true
            }
            if (domainAPI.split("*.").size == 2) {
                val domain = domainAPI.replace(".", "\\.").replace("*\\.", "([a-zA-Z0-9\\-_]+\\.)+")
                val match = "^$domain(?![0-9a-zA-Z\\-\\.])".toRegex().find(lowerCaseUrl)
                if (match != null && endsAtHostBoundary(lowerCaseUrl, match.range.last + 1, domainAPI)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns true when the entry has a path, query or fragment after its scheme. Otherwise, the
     * text from index onward must be empty, or an optional :digits port followed by /, ? or #, or
     * by the end.
     */
    private fun endsAtHostBoundary(url: String, index: Int, domainAPI: String): Boolean {
        if (domainAPI.substringAfter("://").any { it == '/' || it == '?' || it == '#' }) {
            return true
        }
        if (index >= url.length) return true
        return "^(?::[0-9]*)?(?:[/?#]|$)".toRegex().containsMatchIn(url.substring(index))
    }

    /**
     * Returns true when the URL was handed to another activity, including when starting it throws;
     * such failures are only logged. Returns false only for web URLs that the caller should load
     * itself.
     */
    fun startUrl(context: Context, url: String): Boolean {
        val urlScheme = context.getString(R.string.fin_applet_router_url_scheme)
        if (url.startsWith("tel:")) {
            try {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                return true
            }
        } else if (url.startsWith("sms:")) {
            try {
                // sms://?phoneNumber=xxx&body=xxx
                // sms:xxx?body=xxx
                val replacedUrl = url.replaceScheme("sms://", "sms:")
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(replacedUrl))
                intent.putExtra("sms_body", extractBody(replacedUrl))
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                return true
            }
        } else if (url.startsWith("mailto:")) {
            try {
                // mailto://?to=xxx&subject=xxx&body=xxx
                // mailto:xxx?subject=xxx&body=xxx
                val replacedUrl = url.replaceScheme("mailto://", "mailto:")
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(replacedUrl))
                intent.putExtra(Intent.EXTRA_TEXT, extractBody(replacedUrl))
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                return true
            }
        } else if ((urlScheme.isNotEmpty() && url.startsWith(urlScheme)) || url.startsWith("alipay") || url.startsWith("weixin")) {
            try {
                val intent = Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                return true
            }
        } else if ((host.finAppInfo.schemes ?: host.finAppConfig.schemes)
                        ?.firstOrNull { it.isNotEmpty() && url.startsWith(it) } != null) { // appInfo 未配置 schemes 时才使用 appConfig 的 schemes
            try {
                val intent = Intent().setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse(url))
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                return true
            }
        } else if (url.startsWith("http") || url == "about:blank") {
            // A web URL is handled here only when it contains wx_fmt=jpeg and the context is an
            // Activity, in which case it opens a one-item media viewer. All other web URLs fall
            // through to false.
            if (url.contains("wx_fmt=jpeg") && context is Activity) {
                val storeDirProvider = AppletStoreDirProvider.createByAppConfig(context, host.appConfig)
                val viewerList = arrayListOf<MediaViewerData>()
                viewerList.add(MediaViewerData(1, url, true))
                context.startMediaViewerActivity(host.appId, viewerList, 0, storeDirProvider.dirForWrite.absolutePath)
                return true
            }
        } else {
            // 其他非 http 的 scheme 视为已处理
            return true
        }
        return false
    }

    /**
     * Keeps the result when a '?' comes no later than the first '&'; otherwise it turns the first
     * '&' into '?'. When there is no '&', the string is returned unchanged.
     */
    private fun String.replaceScheme(oldValue: String, newValue: String): String {
        val replacedUrl = replace(oldValue, newValue)
        val questionIndex = replacedUrl.indexOf("?")
        val andIndex = replacedUrl.indexOf("&")
        return if (questionIndex != -1 && questionIndex <= andIndex) {
            replacedUrl
        } else {
            replacedUrl.replaceFirst("&", "?")
        }
    }

    companion object {
        private const val TAG = "DomainChecker"
    }

}
