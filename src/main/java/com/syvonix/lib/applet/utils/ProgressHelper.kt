/*
 * Wraps each network response body in a counting source, so that a ProgressCallback hears the
 * bytes read so far while the body is consumed.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

interface ProgressCallback {
    fun onProgress(currentBytes: Long, contentLength: Long, done: Boolean)
}

object ProgressHelper {

    /** Reports the response bodies' download progress as they are read. */
    fun addProgressListener(builder: OkHttpClient.Builder, callback: ProgressCallback): OkHttpClient.Builder =
        builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // A response without a body is passed on unchanged.
            val body = response.body ?: return@addNetworkInterceptor response
            response.newBuilder().body(progressBody(body, callback)).build()
        }

    private fun progressBody(body: ResponseBody, callback: ProgressCallback): ResponseBody {
        val contentLength = body.contentLength()
        // Progress is reported on whichever thread reads the body, once per read call.
        val source = object : ForwardingSource(body.source()) {
            private var total = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // At the end, read returns -1, so the last report has done set to true and an
                // unchanged total. A 2048-byte body read in 1024-byte chunks reports (1024, 2048,
                // false), (2048, 2048, false) and then (2048, 2048, true). contentLength is -1
                // when the server gave none.
                if (read > 0) total += read
                callback.onProgress(total, contentLength, read == -1L)
                return read
            }
        }
        // The new body keeps the original content type and length.
        return source.buffer().asResponseBody(body.contentType(), contentLength)
    }
}
