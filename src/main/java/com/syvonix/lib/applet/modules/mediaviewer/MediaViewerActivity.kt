/*
 * Shows a list of images and videos one at a time. onCreate reads the items, the start index and
 * the cache folder, builds a black layout in code and attaches a gesture detector to the image
 * view. show then renders the item at index, and loadBitmap decodes pictures on a background
 * thread. index is the shared cursor: flings move it, and a decode result is dropped if the index
 * has moved in the meantime.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Full-screen viewer of images and videos (extras "mediaData", "index", "mediaFileCacheDir").
 * A fling moves between items, a tap on an image closes the viewer.
 */
class MediaViewerActivity : BaseActivity() {

    private lateinit var items: List<MediaViewerData>
    private var index = 0
    private lateinit var cacheDir: File
    private lateinit var imageView: ImageView
    private lateinit var videoView: VideoView
    private lateinit var indicator: TextView

    override fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.TRANSPARENT_FRONT_LIGHT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        items = intent.getParcelableArrayListExtra<MediaViewerData>("mediaData").orEmpty()
        if (items.isEmpty()) {
            finish()
            return
        }
        index = intent.getIntExtra("index", 0).coerceIn(0, items.size - 1)
        cacheDir = File(intent.getStringExtra("mediaFileCacheDir") ?: getCacheDir().absolutePath)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.transitionName = getString(R.string.fin_applet_share_element)
        videoView = VideoView(this)
        // The image view is added over the video at full size, so it receives every touch and
        // covers the video with either a thumbnail or nothing.
        root.addView(videoView, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(imageView, FrameLayout.LayoutParams(-1, -1))
        indicator = TextView(this).apply { setTextColor(Color.WHITE) }
        root.addView(indicator, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = (resources.displayMetrics.density * 32).toInt()
        })
        setContentView(root)

        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (items[index].type == MediaViewerData.TYPE_IMAGE) {
                    finishAfterTransition()
                } else {
                    // A tap on a video clears the thumbnail so the video shows through, then
                    // toggles playback.
                    imageView.setImageBitmap(null)
                    if (videoView.isPlaying) videoView.pause() else videoView.start()
                }
                return true
            }

            // Only a mostly horizontal fling counts, and a leftward fling (negative velocity) goes
            // to the next item. At either end the fling is still consumed, but nothing changes.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (abs(velocityX) <= abs(velocityY)) return false
                val next = if (velocityX < 0) index + 1 else index - 1
                if (next in items.indices) {
                    index = next
                    show()
                }
                return true
            }
        })
        imageView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
        show()
    }

    private fun show() {
        val item = items[index]
        indicator.text = if (items.size > 1) "${index + 1}/${items.size}" else ""
        // The previous item's playback and picture are cleared first, so nothing from it stays on
        // screen.
        videoView.stopPlayback()
        imageView.setImageBitmap(null)
        if (item.type == MediaViewerData.TYPE_VIDEO) {
            videoView.visibility = View.VISIBLE
            videoView.setMediaController(MediaController(this))
            videoView.setVideoPath(item.url)
            // A first frame is shown as the thumbnail only when the video will not start on its
            // own.
            if (item.thumbnailFromVideo && !item.autoPlay) loadBitmap(item) { frame(item.url) }
            if (item.autoPlay) videoView.start()
        } else {
            videoView.visibility = View.GONE
            loadBitmap(item) { BitmapFactory.decodeFile(localFile(item).absolutePath) }
        }
    }

    private fun loadBitmap(item: MediaViewerData, decode: () -> Bitmap?) {
        // This is the index at the time of the request. The result is shown only if the index
        // still matches and the activity is not finishing, so a slow decode cannot overwrite a
        // newer item.
        val shown = index
        thread {
            val bitmap = try {
                decode()
            } catch (e: Exception) {
                FLog.e(TAG, "load ${item.url} failed: ${e.localizedMessage}")
                null
            }
            runOnUiThread { if (shown == index && !isFinishing) imageView.setImageBitmap(bitmap) }
        }
    }

    /** The item's file on disk; a remote image is fetched first into the cache dir. */
    private fun localFile(item: MediaViewerData): File {
        val url = item.url
        if (!url.startsWith("http")) return File(url.removePrefix("file://"))
        // Downloadable items go to the cache dir passed in the intent and others to the app's own
        // cache dir. A file already there is reused without downloading again.
        val dir = if (item.downloadable) cacheDir else getCacheDir()
        dir.mkdirs()
        val file = File(dir, "media_${MD5Utils.md5(url)}")
        if (!file.exists()) {
            // The download goes into a temp file that is renamed into place, so a partial download
            // never takes the final name.
            val tmp = File.createTempFile(file.name, ".tmp", dir)
            try {
                URL(url).openStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                tmp.renameTo(file)
            } finally {
                tmp.delete()
            }
        }
        return file
    }

    private fun frame(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            // Remote urls use the overload that takes headers, here an empty map. The retriever is
            // released even when setDataSource throws.
            if (url.startsWith("http")) retriever.setDataSource(url, HashMap()) else retriever.setDataSource(url)
            retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::videoView.isInitialized) videoView.stopPlayback()
    }

    companion object {
        private const val TAG = "MediaViewerActivity"
    }
}
