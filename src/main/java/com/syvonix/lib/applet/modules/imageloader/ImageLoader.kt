/*
 * Loads images by url through two caches: decoded bitmaps are kept in a memory LRU keyed by url,
 * and downloads are kept in a disk folder under the MD5 of the url. After a memory miss, the work
 * runs on a pool of three threads and the result comes back on the main thread. A memory hit, by
 * contrast, calls back at once on the caller's thread. One loader per process is shared through
 * get.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.RefererUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

interface BitmapCallback {
    fun onLoadSuccess(r: Bitmap)

    fun onLoadFailure()
}

interface FileCallback {
    fun onLoadSuccess(r: File)

    fun onLoadFailure()
}

/**
 * Loads images from the network (kept in a disk cache under the app's cache folder) or from a
 * local path, with decoded bitmaps held in a memory cache. Callbacks run on the main thread.
 */
class ImageLoader private constructor(context: Context) {
    private val cacheDir = File(context.cacheDir, "fin_applet_images")
    /**
     * Because sizeOf counts each bitmap's bytes, the budget is an eighth of the heap limit in
     * bytes. For example, a 256 MB limit holds 32 MB of bitmaps before the least recently used
     * ones are evicted.
     */
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val executor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getDiskCacheFile(url: String?): File = File(cacheDir, MD5Utils.md5(url.orEmpty()))

    fun removeMemoryCache(url: String?) {
        url?.let { memoryCache.remove(it) }
    }

    fun load(url: String?, callback: BitmapCallback) = loadWithReferer(url, null, callback)

    fun loadWithReferer(url: String?, finAppInfo: FinAppInfo?, callback: BitmapCallback) {
        // A null url skips the memory cache and ends in onLoadFailure, because fetchFile returns
        // null for it.
        val cached = url?.let { memoryCache.get(it) }
        if (cached != null) {
            callback.onLoadSuccess(cached)
            return
        }
        executor.execute {
            val bitmap = fetchFile(url, finAppInfo)?.let { BitmapFactory.decodeFile(it.absolutePath) }
            if (bitmap != null) {
                memoryCache.put(url, bitmap)
            }
            mainHandler.post {
                if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
            }
        }
    }

    fun loadWithReferer(url: String?, finAppInfo: FinAppInfo?, callback: FileCallback) {
        executor.execute {
            val file = fetchFile(url, finAppInfo)
            mainHandler.post {
                if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
            }
        }
    }

    /**
     * A network url is downloaded once into the disk cache; anything else is a local path.
     */
    private fun fetchFile(url: String?, finAppInfo: FinAppInfo?): File? {
        if (url.isNullOrEmpty()) return null
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            return File(url.removePrefix("file://")).takeIf { it.isFile }
        }
        val file = getDiskCacheFile(url)
        // A url fetched before is served from disk without any request, so the remote image is not
        // checked again until the file is removed.
        if (file.isFile) return file
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            finAppInfo?.let { connection.setRequestProperty("Referer", RefererUtils.getReferer(it)) }
            try {
                // Any status other than 200 gives null, and nothing is cached.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                cacheDir.mkdirs()
                // The body goes to a temp file first and is then renamed into place, so a broken
                // download never leaves a partial file under the cache name. The delete in finally
                // removes the temp file and does nothing once the rename has succeeded.
                val tmp = File.createTempFile(file.name, ".tmp", cacheDir)
                try {
                    connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    if (tmp.renameTo(file)) file else null
                } finally {
                    tmp.delete()
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ImageLoader? = null

        operator fun get(context: Context): ImageLoader {
            return instance ?: synchronized(this) {
                instance ?: ImageLoader(context.applicationContext).also { instance = it }
            }
        }
    }
}

fun Context.loadImage(imageView: ImageView, url: String?) {
    ImageLoader[this].load(url, object : BitmapCallback {
        override fun onLoadSuccess(r: Bitmap) {
            imageView.setImageBitmap(r)
        }

        override fun onLoadFailure() {
        }
    })
}
