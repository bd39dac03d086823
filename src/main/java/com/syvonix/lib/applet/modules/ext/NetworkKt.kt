/*
 * OkHttp builder extensions for the applet module's network calls. The client-builder helpers add
 * optional logging and set TLS to the platform's default trust manager and host name verifier. The
 * request-builder helpers attach custom platform headers from the global config, then the fixed
 * SDK identification headers. Each helper returns the builder, so calls can be chained.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.FinAppConfigHolder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.utils.AppInfoUtils
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Built by CookieJarMapFactory on first read and reused after that.
 */
private val cookieJarMap: MutableMap<String, Any> by lazy(CookieJarMapFactory)

internal fun OkHttpClient.Builder.addHttpLoggingInterceptor(
    enabled: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS
): OkHttpClient.Builder {
    if (enabled) {
        // Registered as an application interceptor; the default HEADERS level logs request and
        // response lines and headers but not bodies.
        this.addInterceptor(
            HttpLoggingInterceptor().setLevel(
                level
            )
        )
    }
    return this
}

// Uses the platform's default server certificate and host name checks.
@SuppressLint("TrustAllX509TrustManager")
internal fun OkHttpClient.Builder.ignoreCertAuth(): OkHttpClient.Builder {
    val tm: X509TrustManager = try {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system's installed CA certificates.
        tmf.init(null as KeyStore?)
        // Throws when no X509 trust manager exists; security exceptions are rethrown unchecked.
        tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("No X509TrustManager available")
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }
    val trustManagers = arrayOf(tm)
    val socketFactory: SSLSocketFactory = try {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, null)
        sslContext.socketFactory
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }
    // OkHttp takes the trust manager alongside the socket factory that was initialised with it.
    this.sslSocketFactory(socketFactory, tm)
    this.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
    return this
}

internal fun Request.Builder.addNonBlankHeader(name: String, value: String?): Request.Builder {
    var builder = this
    // Skips null, empty and whitespace-only values, so no empty header is sent.
    if (value != null && value.isNotBlank()) {
        builder = builder.addHeader(name, value)
    }
    return builder
}

internal fun Request.Builder.addCommonHeaders(
    sdkKey: String? = null,
    appVersion: String? = null,
    encryptionType: String? = null
): Request.Builder {
    val customPlatformHeader = FinAppConfigHolder.getConfig()?.customPlatformHeader
    // Entries with an empty or null key or value are dropped. The rest are added before the fixed
    // headers, and addHeader appends rather than replaces, so a custom header with the same name
    // as a fixed one is sent twice.
    customPlatformHeader?.filterKeys { "" != it && null != it }
        ?.filterValues { "" != it && null != it }
        ?.let {
            it.forEach { entry ->
                addHeader(entry.key, entry.value)
            }
        }

    // A null sdkKey is sent as an empty value, and a null encryptionType becomes "MD5". appVersion
    // is sent as the fingerprint header only when it is not blank.
    val builder = this.addHeader("mop-sdk-key", sdkKey.nullToEmpty())
        .addHeader("mop-sdk-version", "android_2.50.1")
        .addHeader("mop-encryption-type", encryptionType ?: "MD5")
        .addHeader("Connection", "close")
        .addNonBlankHeader("mop-sdk-fingerprint", appVersion)
    if (AppInfoUtils.getAppVersion().isNotEmpty()) {
        // The result is not reassigned; this relies on Request.Builder changing itself in place
        // and returning itself.
        builder.addNonBlankHeader("mop-app-version", AppInfoUtils.getAppVersion())
    }
    return builder
}

internal fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder {
    // Returns the same builder without changing it.
    return this
}
