/*
 * Gives the SDK one AppStoreApi, built on first use and shared by every store. Retrofit only fixes
 * each call's relative path against a placeholder base URL. The OkHttp interceptor then rewrites
 * that URL for each call from the FinStoreConfig JSON the call carries in a header, so callers
 * choose the store per request rather than per client.
 */
package com.syvonix.lib.applet.store.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The one AppStoreApi client of the SDK. Each call names its store in the
 * "fin-applet-store-config-json" header; the interceptor sends the call to that store's
 * apiServer and apiPrefix with the store's common headers, and drops the config header.
 */
object ApiClientHolder {

    private const val HEADER_STORE_CONFIG = "fin-applet-store-config-json"

    private val storeInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Calls without the config header go out unchanged, to the placeholder localhost base.
        val configJson = request.header(HEADER_STORE_CONFIG)
            ?: return@Interceptor chain.proceed(request)
        val config = gSon.fromJson(configJson, FinStoreConfig::class.java)
        val path = request.url.encodedPath.trimStart('/')
        val query = request.url.encodedQuery?.let { "?$it" }.orEmpty()
        val base = config.apiServer.trimEnd('/') + "/" +
            config.apiPrefix.trim('/').let { if (it.isEmpty()) it else "$it/" }
        chain.proceed(
            request.newBuilder()
                .removeHeader(HEADER_STORE_CONFIG)
                .addCommonHeaders(config.sdkKey, config.fingerprint, config.cryptType)
                .url((base + path + query).toHttpUrl())
                .build()
        )
    }

    @get:JvmName("appStoreApiValue")
    private val appStoreApi: AppStoreApi by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(storeInterceptor)
            .build()
        // Retrofit needs a base URL to build the API; this one is replaced by the interceptor for
        // every call that carries the config header.
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gSon))
            .build()
            .create(AppStoreApi::class.java)
    }

    @JvmStatic
    fun getAppStoreApi(): AppStoreApi = appStoreApi
}
