/*
 * Streams recorded audio from the caller's thread to a private looper thread that start()
 * launches. Each message carries a frame size and a last-frame flag. The worker either packs
 * chunks into frameSize-sized blocks and injects each full block into the J2V8 engine, or appends
 * the chunks to a cache file and sends the JS bridge a temp URL for each complete frameSize slice.
 * A message with arg1 -1 makes the worker close its stream and quit its looper; handler, cacheFile
 * and recording are read on both threads.
 */
package com.syvonix.mop.plugins.apis.media

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Delivers recorded audio frames to the JS side, either by injecting them straight into a
 * J2V8 engine or by appending them to a temp cache file and sending temp URLs to it.
 */
class AudioFrameRecorder(private val host: Host, private val isWeb: Boolean) {
    /**
     * Chunks wait here between enqueueFrame calls, so messages run one chunk behind the caller
     * until the last frame flushes the queue.
     */
    private val frameQueue = LinkedBlockingQueue<ByteArray>()
    private var outputStream: FileOutputStream? = null
    private var recording = false
    private var writeToFile = false
    private var frameBuffer: ByteBuffer? = null
    private var handler: Handler? = null
    /**
     * Free space on the data partition, read once in start(); the cache file is capped at half of
     * it.
     */
    private var availableBytes: Long = 0
    private var cacheFile: File? = null
    /** Told on the worker once the last frame has gone out. */
    var onLastFrameSent: (() -> Unit)? = null

    /**
     * Copies indexes 0 until limit with absolute get, so the buffer's position neither matters nor
     * moves.
     */
    private fun toByteArray(byteBuffer: ByteBuffer): ByteArray {
        byteBuffer.apply {
            val bytes = ByteArray(limit())
            bytes.forEachIndexed { index, i ->
                bytes[index] = get(index)
            }
            return bytes
        }
    }

    /**
     * Asks the worker to shut down, or does nothing if no handler is set yet, then deletes the
     * cache file at once.
     */
    fun stop() {
        handler?.obtainMessage().apply {
            this?.arg1 = -1
            this?.sendToTarget()
        }
        recording = false
        cacheFile?.delete()
        clearState()
    }

    /**
     * The stream is not closed here; the worker closes its own captured stream when it handles the
     * shutdown message.
     */
    private fun clearState() {
        frameQueue.clear()
        frameBuffer = null
        outputStream = null
        cacheFile = null
        handler = null
    }

    /**
     * The cast holds because writeToFile, the only route here, is true only when start() saw a
     * J2V8Engine.
     */
    private fun injectAudioData(audioData: ByteArray, isEndOfAudio: Boolean) {
        val jsEngine = (host.getJSEngine() as J2V8Engine)
        jsEngine.apply {
            createAudioDataBuffer(audioData.size)
            injectAudioDataBuffer("recorderManager", audioData, isEndOfAudio)
        }
    }

    /**
     * Runs on the worker, so the shutdown message is handled only after the current message
     * returns. Deleting the file waits one second on the main thread, and state is cleared only if
     * start() has not begun a new recording by then. The captured file means a newer recording's
     * cache file is never deleted here.
     */
    private fun triggerCleanup() {
        handler?.apply {
            obtainMessage().apply {
                arg1 = -1
            }.sendToTarget()
        }

        recording = false
        val file = cacheFile
        Handler(Looper.getMainLooper()).postDelayed({
            file?.delete()
            if (!recording) clearState()
        }, 1000L)

    }

    fun start() {
        if (recording) return
        // True selects direct injection; false selects the cache-file path.
        writeToFile = host.getJSEngine() is J2V8Engine
        if (!writeToFile) {
            val cacheFile =
                FinFileResourceUtil.getTempFinFile(host.activity, host.getAppConfig(), "${System.currentTimeMillis()}_audioframe.tmp")
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            // Append mode, so every frame written adds to the same file.
            outputStream = FileOutputStream(cacheFile, true)
            this.cacheFile = cacheFile
            availableBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        }
        frameQueue.clear()
        startWorker()
        recording = true
    }

    private fun sendToJs(data: JSONObject) {
        if (isWeb) {
            host.sendToWebJSBridge("onRecorderManager", data.toString(), -1)
        } else {
            host.sendToServiceJSBridge("onRecorderManager", data.toString())
        }
    }

    /**
     * The worker keeps its own reference to the stream, so a later start() replacing outputStream
     * does not stop this worker from closing the stream it was given.
     */
    private fun startWorker(): Thread {
        val stream = outputStream
        val thread = Thread {
            var offset = 0L
            Looper.prepare()
            handler = Handler(Looper.myLooper() ?: return@Thread, object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    // arg1 == -1 shuts the worker down
                    if (msg.arg1 == -1) {
                        // Clears the field only if it still holds this worker's stream, and
                        // likewise for handler below.
                        if (outputStream === stream) outputStream = null
                        stream?.close()
                        if (handler?.looper === Looper.myLooper()) handler = null
                        Looper.myLooper()?.quit()
                        return true
                    }

                    val frameData = msg.obj as? ByteArray ?: return true
                    val frameSize = msg.data.getLong("frameSize")
                    val isLastFrame = msg.data.getBoolean("isLastFrame")
                    // A change in frameSize reallocates the buffer and drops any bytes collected
                    // so far.
                    if (frameBuffer == null || frameBuffer?.limit() != frameSize.toInt()) {
                        frameBuffer = ByteBuffer.allocate(frameSize.toInt())
                    }

                    if (writeToFile) {
                        // J2V8 engine: collect full frames and inject them into the engine
                        if (isLastFrame) {
                            // The final block is whatever has been collected plus this chunk, so
                            // it may be shorter or longer than frameSize.
                            injectAudioData(frameBuffer!!.array().copyOf(frameBuffer!!.position()) + frameData, isLastFrame)
                            frameBuffer!!.clear()
                        } else {
                            if (frameBuffer!!.remaining() >= frameData.size) {
                                frameBuffer!!.put(frameData)
                            } else {
                                // With frameSize 4096, position 3000 and a 2000-byte chunk, diff
                                // is 1096. A full 4096-byte block is injected, then the other 904
                                // bytes start the next block at position 0.
                                val diff = frameBuffer!!.remaining()
                                frameBuffer!!.put(frameData, 0, diff)
                                injectAudioData(toByteArray(frameBuffer!!), isLastFrame)
                                frameBuffer!!.rewind()
                                frameBuffer!!.put(frameData, diff, frameData.size - diff)
                            }
                        }
                    } else {
                        // Other engines: append to the cache file and send a temp URL per frame
                        if ((cacheFile?.length() ?: 0L) >= availableBytes / 2) {
                            val json = JSONObject()
                            json.put("errMsg", "onFrameRecorded:fail frame cache is up to limit")
                            sendToJs(json)
                            if (isLastFrame) {
                                triggerCleanup()
                                onLastFrameSent?.invoke()
                            }
                            return true
                        }
                        outputStream?.write(frameData)
                        outputStream?.flush()
                        val cacheFile = cacheFile ?: return true

                        var cacheFrameSize = frameSize
                        val cacheOffset = offset
                        // Bytes in the file beyond the slice already reported.
                        val leftoverCacheSize = cacheFile.length() - cacheOffset

                        // With frameSize 1000, offset 0 and a 600-byte file, no URL is sent. Once
                        // the file reaches 1300 bytes, one URL for 0..1000 is sent and offset
                        // becomes 1000. A single message never sends more than one URL.
                        if (leftoverCacheSize < cacheFrameSize && !isLastFrame) {
                            return true
                        }
                        if (isLastFrame)
                            // The last URL covers every leftover byte, whatever frameSize says.
                            cacheFrameSize = leftoverCacheSize
                        val url = FinFileResourceUtil.createTempUrl(
                            cacheFile, arrayOf(
                                "offset" to cacheOffset.toString(),
                                "frameSize" to cacheFrameSize.toString(),
                                "event" to "onFrameRecorded"
                            )
                        )
                        val json = JSONObject()
                        val data = JSONObject()
                        data.put("url", url)
                        data.put("isLastFrame", isLastFrame)
                        json.put("data", data)
                        json.put("method", "onFrameRecorded")
                        sendToJs(json)
                        offset += frameSize
                    }
                    if (isLastFrame) {
                        triggerCleanup()
                        onLastFrameSent?.invoke()
                    }
                    return true
                }
            })
            Looper.loop()
        }
        thread.start()
        return thread
    }

    /**
     * For calls A, B, then C marked last: A is only queued, B's call sends A, and C's call sends
     * B+C joined as the last frame. Chunks that arrive before the worker has set handler are
     * dropped.
     */
    fun enqueueFrame(audioData: ByteArray?, frameSize: Long, isLastFrame: Boolean) {
        val handler = handler
        if (handler != null) {
            if (frameQueue.isEmpty() && audioData != null && !isLastFrame) {
                frameQueue.add(audioData)
                return
            }
            audioData?.apply {
                frameQueue.add(this)
            }
            handler.apply {
                val os = obtainMessage()
                var chunk = frameQueue.poll() ?: ByteArray(0)
                if (isLastFrame) while (frameQueue.isNotEmpty()) chunk += frameQueue.poll()
                os.obj = chunk
                val data = Bundle()
                data.putLong("frameSize", frameSize)
                data.putBoolean("isLastFrame", isLastFrame)
                os.data = data
                os.sendToTarget()
            }

        } else if (isLastFrame) {
            onLastFrameSent?.invoke()
        }
    }
}
