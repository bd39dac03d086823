/*
 * Shows a cover image, either static or an animated GIF, inside a HostCoverView. Each parameter
 * update resolves the url into a loadable path and first requests it as a file. If the file is a
 * GIF, its bytes are handed to the GifImageView; otherwise the same path is requested again as a
 * Bitmap. Every outcome switches to the UI thread, sizes the image view and reports the shown size
 * through notifySizeChanged, which is 0 by 0 on failure.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Bitmap
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.PathUtils
import java.io.File
import com.syvonix.lib.applet.modules.ext.compressToTargetSize

internal class CoverImageAdapter(context: Context, private val coverImage: HostCoverView) :
    BaseCover(context, coverImage, coverImage) {

    /**
     * resize writes into this view's layoutParams, which exist only after onParentAttached has
     * added it to the container, so that must happen before any load completes.
     */
    private val imageView: GifImageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    override fun onParentAttached(contentView: FrameLayout) {
        contentView.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    override fun onParamsUpdated(coverParams: CoverParams) {
        // The url is read from iCover.coverParams; with no url, nothing is loaded.
        iCover.coverParams.url?.let { path ->
            val host = coverImage.host
            // With no host, or for network urls and paths PathUtils treats as direct, the path is
            // used as given; any other path is turned into an absolute local path by the host's
            // appConfig.
            val imagePath: String = if (host == null || URLUtil.isNetworkUrl(path) || PathUtils.isDirectPath(path)) {
                path
            } else {
                host.appConfig.getLocalFileAbsolutePath(context, path)
            }
            ImageLoader.get(context).loadWithReferer(imagePath, host?.finAppInfo, ImageLoadCallback(imagePath, host))
        }
    }

    /**
     * Loader callbacks can arrive off the UI thread, so the view changes are posted to it; the
     * image collapses to 0 by 0 and that zero size is reported.
     */
    private fun showLoadFailure(path: String) {
        FLog.d(TAG_LOG, "onLoadFailure $path")
        context.runOnUiThread {
            resize(0, 0)
            imageView.setImageBitmap(null)
            imageView.a()
            coverImage.notifySizeChanged(0, 0)
        }
    }

    inner class ImageLoadCallback(val path: String, val host: Host?) : com.syvonix.lib.applet.modules.imageloader.FileCallback {
        override fun onLoadSuccess(r: File) {
            val success = FileUtils2.isGif(r.absolutePath)
            if (success) {// gif的回调没有用到，拿文件路径用 gifimageview 自己解析
                FLog.d(TAG_LOG, "onLoadSuccess $path")
                context.runOnUiThread {
                    resize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    imageView.setImageBitmap(null)
                    imageView.setGif(FileUtils2.getByte(r))
                    imageView.b()
                    coverImage.notifySizeChanged(imageView.gifWidth, imageView.gifHeight)
                }
            } else {
                // The file is not a GIF, so the same path is loaded again, this time decoded as a
                // Bitmap.
                ImageLoader.get(context).loadWithReferer(path, host?.finAppInfo, BitmapLoadCallback())
            }
        }

        override fun onLoadFailure() {
            showLoadFailure(path)
        }

        inner class BitmapLoadCallback : BitmapCallback {

            override fun onLoadSuccess(r: Bitmap) {
                FLog.d(TAG_LOG, "onLoadSuccess $path")
                try {
                    // cap the bitmap at 25 MB
                    val bitmap = r.compressToTargetSize(26214400)
                    context.runOnUiThread {
                        resize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        imageView.a()
                        imageView.setImageBitmap(bitmap)
                        coverImage.notifySizeChanged(bitmap.width, bitmap.height)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    showLoadFailure(path)
                }
            }

            override fun onLoadFailure() {
                showLoadFailure(path)
            }
        }
    }

    /**
     * Edits the existing layout params in place: MATCH_PARENT on success, 0 on failure.
     */
    private fun resize(width: Int, height: Int) {
        imageView.layoutParams.width = width
        imageView.layoutParams.height = height
    }

    private companion object {
        private const val TAG_LOG = "CoverImageAdapter"
    }
}
