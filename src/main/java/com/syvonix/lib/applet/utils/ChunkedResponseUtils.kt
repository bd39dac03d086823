package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody

interface ChunkedResponseListener {
    fun onChunk(byteArray: ByteArray?, len: Long, isLast: Boolean)
}

object ChunkedResponseUtils {

    private const val CHUNK_SIZE = 8192

    /**
     * Hands each response body to the listener in chunks as it arrives, the last one flagged;
     * the response then goes on with an empty body.
     */
    fun addChunkedListener(builder: OkHttpClient.Builder, chunkedResponseListener: ChunkedResponseListener): OkHttpClient.Builder =
        builder.addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = response.body ?: return@addInterceptor response
            body.byteStream().use { input ->
                val buffer = ByteArray(CHUNK_SIZE)
                var read = input.read(buffer)
                if (read < 0) {
                    chunkedResponseListener.onChunk(ByteArray(0), 0, true)
                }
                while (read >= 0) {
                    val chunk = buffer.copyOf(read)
                    read = input.read(buffer)
                    chunkedResponseListener.onChunk(chunk, chunk.size.toLong(), read < 0)
                }
            }
            response.newBuilder().body(ByteArray(0).toResponseBody(body.contentType())).build()
        }
}
