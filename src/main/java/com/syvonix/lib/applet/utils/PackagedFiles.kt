package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.io.File

/**
 * The entry name in the applet's package of a path the applet gives ("/pages/a.js", "pages/a.js"
 * or the path on disk); null for the applet's own file dirs ("finfile://...") and other urls.
 */
fun getMiniAppZipEntryName(context: Context, path: String, appConfig: AppConfig): String? {
    if (path.contains("://")) {
        return null
    }
    return path.removePrefix(appConfig.getMiniAppSourcePath(context)).removePrefix("/")
}

/** Where the package entry lies unzipped, or null when it is not there. */
fun getUnzippedFilePath(host: Host, entryName: String): String? {
    val file = File(host.appConfig.getMiniAppSourcePath(host.activity), entryName)
    return if (file.exists()) file.absolutePath else null
}

/**
 * The packaged file at path as a JSON tree: a directory is {"files": {name: tree}}, a file is
 * {"size": bytes}; "{}" when the path is not a packaged file.
 */
fun getFileTreeString(host: Host, path: String): String {
    val entryName = getMiniAppZipEntryName(host.activity, path, host.appConfig) ?: return "{}"
    val unzippedPath = getUnzippedFilePath(host, entryName) ?: return "{}"
    return fileTree(File(unzippedPath)).toString()
}

private fun fileTree(file: File): JSONObject {
    if (!file.isDirectory) {
        return JSONObject().put("size", file.length())
    }
    val files = JSONObject()
    file.listFiles()?.forEach { files.put(it.name, fileTree(it)) }
    return JSONObject().put("files", files)
}
