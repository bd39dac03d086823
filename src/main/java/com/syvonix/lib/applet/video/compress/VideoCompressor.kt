/*
 * Both entry points hand back an unstarted Task; the caller registers callbacks and then runs it,
 * either on the calling thread with execute or on a worker with start. Each run first tries remux
 * and falls back to copy when remux returns false, so a run fails only when copy throws too. All
 * tasks share one worker thread, so started tasks run one after another in the order start was
 * called.
 */
package com.syvonix.lib.applet.video.compress

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * Writes the source video into the output file. The tracks are copied into a new MP4 through
 * MediaExtractor/MediaMuxer without re-encoding (the platform gives no ready transcoder), so size
 * settings are not applied; a source the muxer cannot take is copied byte for byte.
 */
object VideoCompressor {

    /**
     * One thread serves every Task, so a second start waits until the earlier one is done.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Neither this nor compressAsync does any work; nothing happens until execute or start is
     * called.
     */
    @JvmStatic
    fun compress(context: Context, config: CompressConfig) = Task(context.applicationContext, config)

    @JvmStatic
    fun compressAsync(context: Context, config: CompressConfig) = Task(context.applicationContext, config)

    class Task(private val context: Context, private val config: CompressConfig) {
        private var onStart: (() -> Unit)? = null
        private var onSuccess: ((Task) -> Unit)? = null
        private var onError: ((String) -> Unit)? = null
        private var onFinally: (() -> Unit)? = null

        fun outputFile() = File(config.outputPath)

        fun onStart(block: () -> Unit) = apply { onStart = block }
        fun onSuccess(block: (Task) -> Unit) = apply { onSuccess = block }
        fun onError(block: (String) -> Unit) = apply { onError = block }
        fun onFinally(block: () -> Unit) = apply { onFinally = block }

        /** Runs here and now; true when the output was written. */
        fun execute(): Boolean = try {
            // If remux wrote part of the file before failing, copy rewrites the output from the
            // start, since the file stream it opens truncates.
            if (!remux()) copy()
            true
        } catch (e: Exception) {
            false
        }

        /** Runs on a worker thread; the callbacks come on the main thread. */
        fun start() {
            val main = Handler(Looper.getMainLooper())
            // onStart runs on the thread that calls start, before the work is queued.
            onStart?.invoke()
            executor.execute {
                val error = try {
                    if (!remux()) copy()
                    null
                } catch (e: Exception) {
                    // A message is always produced so onError gets a non-null string.
                    e.message ?: e.toString()
                }
                main.post {
                    if (error == null) onSuccess?.invoke(this) else onError?.invoke(error)
                    // Runs after onSuccess or onError, in the same main-thread message.
                    onFinally?.invoke()
                }
            }
        }

        private fun setSource(extractor: MediaExtractor) {
            val uri = config.srcUri
            // A uri wins over a path; configs from the builder carry only a path and fromUri only
            // a uri.
            if (uri != null) extractor.setDataSource(context, uri, null) else extractor.setDataSource(config.srcPath!!)
        }

        @SuppressLint("WrongConstant")
        private fun remux(): Boolean {
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            try {
                setSource(extractor)
                muxer = MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val trackMap = HashMap<Int, Int>()
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    // Only audio and video tracks are selected, so the extractor yields samples
                    // from them alone and every sampleTrackIndex below is a key of trackMap.
                    val mime = format.getString(android.media.MediaFormat.KEY_MIME) ?: continue
                    if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                        extractor.selectTrack(i)
                        trackMap[i] = muxer.addTrack(format)
                    }
                }
                // With no audio or video track the muxer is never started, and false sends the
                // caller to copy.
                if (trackMap.isEmpty()) return false
                muxer.start()
                val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    // A negative size means the selected tracks hold no more samples.
                    if (size < 0) break
                    // Sample time and flags pass through unchanged; extractor sample flags are fed
                    // in as codec buffer flags, and lint's WrongConstant check is off for this
                    // method.
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                    muxer.writeSampleData(trackMap.getValue(extractor.sampleTrackIndex), buffer, info)
                    extractor.advance()
                }
                muxer.stop()
                return true
            } catch (e: Exception) {
                // Any failure, including one after the muxer started, returns false so the caller
                // falls back to copy.
                return false
            } finally {
                extractor.release()
                try {
                    // A release error is swallowed so it cannot replace the method's result with
                    // an exception.
                    muxer?.release()
                } catch (ignored: Exception) {
                }
            }
        }

        private fun copy() {
            val uri = config.srcUri
            // A null stream from the resolver becomes a NullPointerException, which execute and
            // start catch as a failure.
            val input = if (uri != null) context.contentResolver.openInputStream(uri)!! else File(config.srcPath!!).inputStream()
            input.use { src -> File(config.outputPath).outputStream().use { src.copyTo(it) } }
        }
    }
}
