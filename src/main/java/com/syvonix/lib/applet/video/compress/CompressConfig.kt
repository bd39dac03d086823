package com.syvonix.lib.applet.video.compress

import android.content.Context
import android.net.Uri

/**
 * What to compress and into which file; resolution is a scale of the source size, bitrate in bps.
 * The source is a file path or a content uri.
 */
class CompressConfig private constructor(
    val srcPath: String?,
    val srcUri: Uri?,
    val outputPath: String,
    val resolution: Float,
    val bitrate: Int,
    val frameRate: Int
) {

    class Builder internal constructor(private val srcPath: String) {
        private var outputPath = ""
        private var resolution = -1f
        private var bitrate = -1
        private var frameRate = -1

        fun setResolution(resolution: Float) = apply { this.resolution = resolution }
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun setFrameRate(frameRate: Int) = apply { this.frameRate = frameRate }
        fun setOutputPath(outputPath: String) = apply { this.outputPath = outputPath }
        fun build() = CompressConfig(srcPath, null, outputPath, resolution, bitrate, frameRate)
    }

    companion object {
        @JvmStatic
        fun newBuilder(srcPath: String) = Builder(srcPath)

        @JvmStatic
        fun newCustomBuilder(srcPath: String) = Builder(srcPath)

        @JvmStatic
        fun fromUri(context: Context, uri: Uri, outputPath: String) =
            CompressConfig(null, uri, outputPath, 0.8f, 1280 * 1000, 25)
    }
}
