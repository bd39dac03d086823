package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object HttpUtils {

    /**
     * Applies the SDK config to the client of an applet network API: with logging on, requests
     * and responses are logged.
     */
    fun configure(builder: OkHttpClient.Builder, config: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder {
        if (config.isEnableLog) {
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS))
        }
        return builder
    }

    /**
     * The suffix (".png") of the downloaded file: from the Content-Disposition file name, else
     * the url's path, else the content type; "" when none gives one.
     */
    fun getFileName(response: Response): String {
        val disposition = response.header("Content-Disposition")
        val name = disposition?.substringAfter("filename=", "")
            ?.let { if (it.startsWith('"')) it.drop(1).substringBefore('"') else it.substringBefore(';') }
            ?.trim('"', ' ', ';').orEmpty()
            .ifEmpty { response.request.url.pathSegments.lastOrNull().orEmpty() }
        if (name.substringAfterLast('/').contains('.')) {
            return FileUtils2.getFileSuffix(name)
        }
        val mimeType = response.body?.contentType()?.let { "${it.type}/${it.subtype}" }
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        return if (extension.isNullOrEmpty()) "" else ".$extension"
    }
}
