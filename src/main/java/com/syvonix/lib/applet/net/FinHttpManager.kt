package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient

/**
 * Holds the OkHttpClient that the SDK's own reports share.
 */
class FinHttpManager private constructor() {

    val okhttpClient: OkHttpClient = OkHttpClient()

    companion object {

        @get:JvmName("instanceValue")
        private val instance by lazy { FinHttpManager() }

        @JvmStatic
        fun getInstance(): FinHttpManager = instance
    }
}
