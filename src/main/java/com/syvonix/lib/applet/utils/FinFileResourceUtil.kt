package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Serves the applet's own files ("finfile://usr|temp|store/...") to its web views. A url may ask
 * for a slice of the file with "offset" and "frameSize" query parameters.
 */
object FinFileResourceUtil {

    fun getTempFinFile(context: Context, appConfig: AppConfig, name: String): File =
        AppletTempDirProvider.createByAppConfig(context, appConfig).getFileCompat(name)

    /** "finfile://temp/<name>?k=v&..." for a file in the temp dir. */
    fun createTempUrl(file: File, params: Array<Pair<String, String>>): String {
        val builder = Uri.parse("finfile://temp/${file.name}").buildUpon()
        params.forEach { builder.appendQueryParameter(it.first, it.second) }
        return builder.build().toString()
    }

    /** Null for other urls and for missing files. */
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith("finfile://")) {
            return null
        }
        val uri = Uri.parse(url)
        val path = AbsAppletDirProvider.convertFinFilePath(
            host.activity, host.appConfig, url.substringBefore('?'), true
        ) ?: return null
        val file = File(path)
        if (!file.isFile) {
            return null
        }
        val offset = uri.getQueryParameter("offset")?.toLongOrNull()
        val frameSize = uri.getQueryParameter("frameSize")?.toIntOrNull()
        // A slice is read only when both parameters parse as numbers; if either is missing or not
        // numeric, the whole file is read.
        val bytes = if (offset != null && frameSize != null) {
            RandomAccessFile(file, "r").use {
                it.seek(offset)
                // The slice is the smaller of frameSize and the bytes left after offset, floored
                // at 0. For a 100-byte file, offset 90 with frameSize 32 gives 10 bytes, and
                // offset 120 gives an empty body.
                val buffer = ByteArray(minOf(frameSize.toLong(), it.length() - offset).coerceAtLeast(0).toInt())
                it.readFully(buffer)
                buffer
            }
        } else {
            file.readBytes()
        }
        val mimeType = FileUtils2.getMimeType(path) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, null, ByteArrayInputStream(bytes)).apply {
            // The wildcard origin lets pages of any origin read these bytes through script.
            responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
        }
    }
}
