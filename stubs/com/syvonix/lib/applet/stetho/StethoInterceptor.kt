// Stands in for Stetho's OkHttp interceptor (com.facebook.stetho.okhttp3.StethoInterceptor,
// repackaged), which reports requests to the Chrome DevTools inspector. No inspector runs here:
// it passes every request on unchanged.
package com.syvonix.lib.applet.stetho

import okhttp3.Interceptor
import okhttp3.Response

class StethoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
